/*
 * Runs as a foreground service whose notification says whether the screen is being kept on. A
 * screen state receiver calls onScreenOn and onScreenOff; onScreenOn posts at most one
 * ForegroundAppChecker on a main-looper handler, and the monitoring flag tells that loop whether
 * to go on. onStartCommand swaps a fresh map of saved choices into installedApps. onDestroy stops
 * the loop, unregisters the receiver and releases the wake lock.
 */
package com.telmelin.keepscreenon;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import com.telmelin.keepscreenon.data.InstalledApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that, while the screen is on, runs a ForegroundAppChecker loop which holds a
 * screen wake lock whenever a chosen app is in front of an unlocked device.
 */
public class MonitorService extends Service implements ScreenStateListener {
    static final long snapshotInterval = 1000;
    /** System packages that getRunningAppProcesses reports in front beside the app. */
    static final Set<String> blacklistedPackages = new HashSet<>(Arrays.asList(
            "com.android.systemui", "com.android.keyguard", "com.android.phone"));
    private static final int NOTIFICATION_ID = 1;

    /**
     * Replaced whole rather than changed in place, so a reader always sees one complete map.
     */
    final AtomicReference<Map<String, InstalledApp>> installedApps =
            new AtomicReference<Map<String, InstalledApp>>(new HashMap<String, InstalledApp>());
    final AtomicBoolean monitoring = new AtomicBoolean(false);
    final AtomicLong lastSnapshotTime = new AtomicLong();
    /**
     * Guards snapshotRunnable, so that onScreenOn and onDestroy never both post and clear the loop
     * at once.
     */
    final Object lock = new Object();
    final Map<Long, UsageEvents.Event> storedUsageEvents = new HashMap<>();
    KeyguardManager keyguardManager;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    Handler handler;
    Runnable snapshotRunnable;
    UsageStats lastUsageStats;

    private ScreenStateReceiver screenStateReceiver;
    private Notification.Builder notificationBuilder;
    /**
     * Null until the first showKeepingScreenOn call, so that first call always posts the
     * notification.
     */
    private Boolean keepingScreenOn;

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate() {
        super.onCreate();
        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The service's one wake lock; SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full
        // brightness while held.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "KeepScreenOn:monitor");
        handler = new Handler(Looper.getMainLooper());

        notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_menu_view)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        // Calls startForeground at once with the letting-screen-off text, so the service is in the
        // foreground from creation.
        onLettingScreenOff();

        // DisplayScreenStateReceiver is used from KITKAT_WATCH on; either one is given this
        // service as its listener.
        screenStateReceiver = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? new DisplayScreenStateReceiver(this) : new ScreenStateReceiver(this);
        screenStateReceiver.register(this);
    }

    /**
     * Loads the chosen apps, so that starting the service again picks up changed choices.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        installedApps.set(loadInstalledApps());
        // START_STICKY has the system recreate the service if it kills it.
        return START_STICKY;
    }

    /**
     * The saved InstalledApp records by package name.
     */
    static Map<String, InstalledApp> loadInstalledApps() {
        Map<String, InstalledApp> apps = new HashMap<>();
        for (InstalledApp app : InstalledApp.listAll(InstalledApp.class)) {
            apps.put(app.getPackagename(), app);
        }
        return apps;
    }

    @Override
    public void onScreenOn() {
        synchronized (lock) {
            monitoring.set(true);
            // Only one loop runs: if the earlier one has not ended yet, setting monitoring back to
            // true keeps it going instead of posting a second.
            if (snapshotRunnable == null) {
                snapshotRunnable = new ForegroundAppChecker(this);
                handler.post(snapshotRunnable);
            }
        }
    }

    /**
     * The loop's next run lets the screen turn off and ends itself.
     */
    @Override
    public void onScreenOff() {
        monitoring.set(false);
    }

    void onKeepingScreenOn() {
        showKeepingScreenOn(true);
    }

    void onLettingScreenOff() {
        showKeepingScreenOn(false);
    }

    @SuppressWarnings("deprecation")
    private void showKeepingScreenOn(boolean keeping) {
        // Returns early when the state is unchanged, so repeated calls with the same state don't
        // repost the notification.
        if (keepingScreenOn != null && keepingScreenOn == keeping) return;
        keepingScreenOn = keeping;
        notificationBuilder.setContentText(getString(keeping ? R.string.keeping_screen_on : R.string.letting_screen_off));
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        synchronized (lock) {
            monitoring.set(false);
            // Drops every pending post of this handler, so no ForegroundAppChecker run follows
            // destruction.
            handler.removeCallbacksAndMessages(null);
            snapshotRunnable = null;
        }
        screenStateReceiver.unregister();
        // Releasing a wake lock that is not held throws, hence the check.
        if (wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Of the app processes in the foreground cgroup, the one with the lowest oom_score_adj.
     *
     * @return its package name, or null if none is found
     */
    static String getForegroundPackageFromProc() {
        // listFiles returns null if /proc can't be listed.
        File[] processes = new File("/proc").listFiles();
        if (processes == null) return null;
        Pattern uidLine = Pattern.compile("Uid:\\s+(\\d+)");
        String foregroundPackage = null;
        int lowestScore = Integer.MAX_VALUE;

        for (File process : processes) {
            // Only numeric entries are process directories.
            if (!process.getName().matches("\\d+")) continue;
            try {
                String cgroup = read(process, "cgroup");
                // The process must be in a cpu cgroup and not in the bg_non_interactive one.
                if (!cgroup.contains("cpu") || cgroup.contains("bg_non_interactive")) continue;

                Matcher uid = uidLine.matcher(read(process, "status"));
                // Processes whose uid is below FIRST_APPLICATION_UID belong to the system and are
                // skipped.
                if (!uid.find() || Integer.parseInt(uid.group(1)) < Process.FIRST_APPLICATION_UID) continue;

                // A lower oom_score_adj means the kernel kills the process later, so the front app
                // has the lowest; on a tie the strict comparison keeps the first process found.
                int score = Integer.parseInt(read(process, "oom_score_adj").trim());
                // cmdline holds NUL-separated arguments, and the part before the first NUL or
                // colon is the package, so "com.example.app:remote" yields "com.example.app". An
                // empty cmdline gives an empty name, which is skipped.
                String packageName = read(process, "cmdline").split("[\\x00:]")[0].trim();
                if (score < lowestScore && !packageName.isEmpty()) {
                    lowestScore = score;
                    foregroundPackage = packageName;
                }
            } catch (FileNotFoundException | RuntimeException e) {
                // the process ended, or its files can't be read
            }
        }
        return foregroundPackage;
    }

    private static String read(File process, String name) throws FileNotFoundException {
        // The \A delimiter matches only at the start of input, so next returns the whole file; an
        // empty file gives an empty string.
        Scanner scanner = new Scanner(new File(process, name)).useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }
}
