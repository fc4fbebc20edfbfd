/*
 * Robolectric tests of MainActivity against a shadow package manager holding two fake launcher
 * apps. One checks sorting, icons, the MonitorService start, saving a click and showing that
 * choice in a new activity; the other checks that denied usage access opens the usage access
 * settings.
 */
package com.telmelin.keepscreenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmelin.keepscreenon.data.InstalledApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void installTwoApps() {
        // They sort before this app's own launcher entry, which is listed too.
        install("com.example.bravo", "Bravo");
        install("com.example.alpha", "Alpha");
    }

    /**
     * Registers a ResolveInfo for the same launcher intent loadApps queries; nonLocalizedLabel
     * supplies the name the row shows.
     */
    private void install(String packageName, String label) {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = packageName;
        resolveInfo.activityInfo.name = packageName + ".Main";
        resolveInfo.activityInfo.applicationInfo = new ApplicationInfo();
        resolveInfo.activityInfo.applicationInfo.packageName = packageName;
        resolveInfo.activityInfo.applicationInfo.nonLocalizedLabel = label;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(launcher, resolveInfo);
    }

    private static View row(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.apps);
        // Child index equals list position here because all rows fit and the list has not
        // scrolled.
        return list.getChildAt(position);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    private static CheckBox keep(View row) {
        return row.findViewById(R.id.keepscreenon);
    }

    @Test
    public void listsAppsByNameAndKeepsTheChoice() {
        // Only Alpha gets an adaptive icon, so finding it on row 0 shows that icons follow their
        // app after sorting.
        shadowOf(application.getPackageManager()).setApplicationIcon("com.example.alpha",
                new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
        // setup takes the activity through to visible, so the list is filled and its rows exist.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Alpha", name(row(activity, 0)));
        assertTrue(((ImageView) row(activity, 0).findViewById(R.id.icon)).getDrawable() instanceof AdaptiveIconDrawable);
        assertEquals("Bravo", name(row(activity, 1)));
        // The service started by startMonitor in onCreate.
        assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
        // Null because the shadow app ops allow usage stats by default, so no settings screen
        // opens.
        assertNull(shadowOf(application).getNextStartedActivity());

        // Clicking Bravo's box saves only that record, with keepscreenon true, and starts the
        // service again.
        keep(row(activity, 1)).performClick();
        List<InstalledApp> saved = InstalledApp.listAll(InstalledApp.class);
        assertEquals(1, saved.size());
        assertEquals("com.example.bravo", saved.get(0).getPackagename());
        assertTrue(saved.get(0).isKeepscreenon());
        assertEquals(MonitorService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        // A new activity merges the saved record in loadApps, so only Bravo's box is checked.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(keep(row(reopened, 0)).isChecked());
        assertTrue(keep(row(reopened, 1)).isChecked());
    }

    @Test
    public void opensUsageAccessSettingsWithoutUsageAccess() {
        // MODE_IGNORED makes hasUsageAccess false.
        shadowOf(application.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), application.getPackageName(), AppOpsManager.MODE_IGNORED);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(application).getNextStartedActivity().getAction());
    }
}
