/*
 * Builds a list of the launcher apps, with saved choices merged in, and shows each with its icon,
 * name and check box. Each check box click saves that app's record and starts MonitorService again
 * so it reloads the choices; the service is also started once on creation. On Lollipop and later,
 * if usage stats access is not allowed, the usage access settings screen is opened so the user can
 * grant it.
 */
package com.telmelin.keepscreenon;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelin.keepscreenon.data.InstalledApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the installed apps that have a launcher entry, each with a check box that chooses whether
 * it keeps the screen on.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ListView list = findViewById(R.id.apps);
        list.setAdapter(new ArrayAdapter<InstalledApp>(this, R.layout.app_row, loadApps()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows are recycled: a row is inflated only when the ListView offers none, and
                // every view in it, the click listener too, is set again so an old row never acts
                // for the app it showed before.
                if (row == null) row = getLayoutInflater().inflate(R.layout.app_row, parent, false);
                final InstalledApp app = getItem(position);
                ((ImageView) row.findViewById(R.id.icon)).setImageDrawable(app.getIcon());
                ((TextView) row.findViewById(R.id.name)).setText(app.getAppname());
                CheckBox keep = row.findViewById(R.id.keepscreenon);
                // setChecked does not fire the click listener, so showing the saved state saves
                // nothing.
                keep.setChecked(app.isKeepscreenon());
                keep.setOnClickListener(view -> {
                    app.setKeepscreenon(((CheckBox) view).isChecked());
                    app.save();
                    startMonitor();
                });
                return row;
            }
        });

        startMonitor();
        // The short-circuit keeps hasUsageAccess from running below Lollipop, where
        // OPSTR_GET_USAGE_STATS does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !hasUsageAccess()) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    /**
     * The apps with a launcher entry, sorted by name: the saved record of each where there is
     * one, so that earlier choices show.
     */
    private List<InstalledApp> loadApps() {
        Map<String, InstalledApp> saved = MonitorService.loadInstalledApps();
        PackageManager packageManager = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Map<String, InstalledApp> apps = new HashMap<>();
        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(launcher, 0)) {
            ApplicationInfo applicationInfo = resolveInfo.activityInfo.applicationInfo;
            // A package with several launcher activities is listed once, for the first activity
            // found.
            if (apps.containsKey(applicationInfo.packageName)) continue;
            InstalledApp app = saved.get(applicationInfo.packageName);
            // A saved record is reused so its keepscreenon choice shows; it still gets fresh
            // application info, label and icon below.
            if (app == null) app = new InstalledApp(applicationInfo);
            app.setApplicationInfo(applicationInfo);
            app.populateLabel(packageManager);
            app.populateIcon(packageManager);
            apps.put(applicationInfo.packageName, app);
        }

        List<InstalledApp> sorted = new ArrayList<>(apps.values());
        // Case is ignored, so "alpha" sorts before "Bravo".
        Collections.sort(sorted, (a, b) -> a.getAppname().compareToIgnoreCase(b.getAppname()));
        return sorted;
    }

    private boolean hasUsageAccess() {
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, counts as no
        // access.
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Starts MonitorService, or has the running one reload the choices.
     */
    private void startMonitor() {
        startService(new Intent(this, MonitorService.class));
    }
}
