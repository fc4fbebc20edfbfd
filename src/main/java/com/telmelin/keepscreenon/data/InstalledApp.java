/*
 * Sugar ORM record of an installed package with its name, label and keep-screen-on flag, plus
 * runtime-only views, ApplicationInfo and icon excluded from persistence by @Ignore. populateLabel
 * and populateIcon read the ApplicationInfo given to setApplicationInfo, so it must be set before
 * either is called. Icons pass through one static LRU cache keyed by package name and shared by
 * every instance.
 */
package com.telmelin.keepscreenon.data;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.view.View;

import com.telmelin.keepscreenon.AppLogger;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InstalledApp extends SugarRecord {
    private String packagename;
    private String appname;
    private boolean keepscreenon;
    @Ignore
    private List<View> views;
    @Ignore
    private ApplicationInfo applicationInfo;
    @Ignore
    private Drawable icon;

    /**
     * The no-argument constructor is the one the ORM uses when loading rows; views must be created
     * here because they are never loaded.
     */
    public InstalledApp() {
        super();
        views = new ArrayList<>();
    }

    /**
     * Copies only the package name and leaves the ApplicationInfo unset.
     */
    public InstalledApp(ApplicationInfo applicationInfo) {
        super();
        this.packagename = applicationInfo.packageName;
        this.keepscreenon = false;
        views = new ArrayList<>();
    }

    public void addView(View view) {
        views.add(view);
    }

    public void clearViews() {
        views = new ArrayList<>();
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getAppname() {
        return appname;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getPackagename() {
        return packagename;
    }

    public List<View> getViews() {
        return views;
    }

    public boolean isKeepscreenon() {
        return keepscreenon;
    }

    /**
     * The whole lookup and load runs under the cache lock, so a package's icon is loaded once even
     * when several threads ask. A failed load leaves icon null and caches nothing, so the next
     * call tries again.
     */
    public void populateIcon(PackageManager packageManager) {
        synchronized (iconCache) {
            if (iconCache.get(packagename) == null) {
                AppLogger.debug("cache miss " + packagename);
                try {
                    icon = applicationInfo.loadIcon(packageManager);
                    iconCache.put(packagename, icon);
                } catch (Throwable e) {
                    AppLogger.warn(e);
                    icon = null;
                }
            } else {
                AppLogger.debug("cache hit " + packagename);
                icon = iconCache.get(packagename);
            }
        }
    }
    /**
     * Throws if setApplicationInfo has not been called; nothing here catches it.
     */
    public void populateLabel(PackageManager packageManager) {
        appname = applicationInfo.loadLabel(packageManager).toString();
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setKeepscreenon(boolean keepscreenon) {
        this.keepscreenon = keepscreenon;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    @Override
    public String toString() {
        // The boolean is passed as 1 or 0 because %d accepts only numbers.
        return String.format(Locale.getDefault(), "InstalledApp {appname: %s packagename: %s keepscreenon: %d"
                , appname, packagename, keepscreenon ? 1 : 0);
    }

    // in-memory icon cache shared by all instances
    private static final int cacheSize = 4 * 1024 * 1024; // 4MiB
    /**
     * Budget is 4 MiB measured in sizeOf units. A non-bitmap icon of intrinsic size 48 by 48
     * counts 48 × 48 × 4 = 9216 bytes. A zero or negative product counts as 1, because LruCache
     * does not accept negative sizes.
     */
    private static LruCache<String, Drawable> iconCache = new LruCache<String, Drawable>(cacheSize) {
        @Override
        protected int sizeOf(String key, Drawable value) {
            // Entries are sized in bitmap bytes to match the byte budget. Other icons, such as
            // adaptive or vector ones, count as an ARGB_8888 bitmap of their intrinsic size.
            if (value instanceof BitmapDrawable) {
                return ((BitmapDrawable) value).getBitmap().getByteCount();
            }
            return Math.max(1, value.getIntrinsicWidth() * value.getIntrinsicHeight() * 4);
        }};
}
