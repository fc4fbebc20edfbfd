/*
 * Finds the package in the foreground and holds or releases the service's wake lock to match, as a
 * task that reposts itself. run takes the service lock, calls updateScreenLock and records the
 * snapshot time. updateScreenLock gets packages from getForegroundPackages, which tries usage
 * stats from Lollipop on, getRunningTasks below Lollipop, getRunningAppProcesses on other releases
 * below M, and /proc when the earlier steps found nothing. Its state lives on MonitorService:
 * lastUsageStats, storedUsageEvents, wakeLock, monitoring, lastSnapshotTime and snapshotRunnable.
 */
package com.telmelin.keepscreenon;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.telmelin.keepscreenon.data.InstalledApp;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Runnable executing the background snapshot of the foreground activity.
 */
class ForegroundAppChecker implements Runnable {
    private ActivityManager activityManager;
    /**
     * Owner of all shared state; every field this class reads or changes is reached through it.
     */
    final MonitorService service;

    public ForegroundAppChecker(MonitorService service) {
        this.service = service;
        this.activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
    }


    /**
     * Runs once per package found, so with several packages the wake lock ends in the state
     * decided for the last one iterated. When the set is empty the loop body never runs and the
     * wake lock keeps its current state.
     */
    private void updateScreenLock() {
        Set<String> foregroundPackages = getForegroundPackages();

        for (String foregroundPackage: foregroundPackages) {

            AppLogger.debug("Foreground: " + foregroundPackage);

            Map<String, InstalledApp> installedApps = service.installedApps.get();

            // Keep the screen on only while monitoring, the device is not locked and the foreground app is set as keepscreenon
            if(service.monitoring.get() &&
                    !service.keyguardManager.inKeyguardRestrictedInputMode() &&
                    installedApps.containsKey(foregroundPackage) &&
                    installedApps.get(foregroundPackage).isKeepscreenon()) {

                AppLogger.debug("Keeping screen on");

                // The isHeld checks make acquire and release run only on a change of state, so
                // repeated snapshots in the same state leave the lock as it is.
                if(!service.wakeLock.isHeld()) service.wakeLock.acquire();

                service.onKeepingScreenOn();
            } else {
                AppLogger.debug("Letting screen turn off");

                // The service is told before the lock is released, while the screen is still being
                // held on.
                service.onLettingScreenOff();

                if(service.wakeLock.isHeld()) service.wakeLock.release();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Set<String> getForegroundPackages() {

        Set<String> foregroundPackages = new HashSet<>();

        // Usage stats are tried first from Lollipop on; any exception from this block is only
        // logged, leaving the set empty for the later fallbacks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {

                AppLogger.debug("Trying usage stats");

                UsageStatsManager usageStatsManager = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
                long endTime = System.currentTimeMillis();

                // The event window is the last 1000000 ms, about 16.7 minutes.
                UsageEvents queryEvents = usageStatsManager.queryEvents(endTime - 1000000, endTime);



                // Keyed by timestamp in reverse order, so iteration runs newest first; two events
                // with the same timestamp keep only the one read later.
                SortedMap<Long, UsageEvents.Event> usageEvents = new TreeMap<>(Collections.reverseOrder());
                UsageEvents.Event event;

                while (queryEvents.hasNextEvent()) {
                    event = new UsageEvents.Event();
                    queryEvents.getNextEvent(event);

                    usageEvents.put(event.getTimeStamp(), event);
                }

                for (Map.Entry<Long, UsageEvents.Event> entry : usageEvents.entrySet()) {
                    AppLogger.debug("UsageEvent: " + entry.getValue().getPackageName() + " " + entry.getValue().getEventType() + " " + entry.getValue().getTimeStamp());
                }

                AppLogger.debug("----------");



                // Stats cover only the last 300000 ms (five minutes), which is why the previous
                // pick is added back below if it fell out of this window.
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, endTime - 300000L, endTime);

                if(stats != null) {
                    // Newest lastTimeUsed first; entries sharing a lastTimeUsed collapse to the
                    // one put last.
                    SortedMap<Long, UsageStats> statsByLastUsed =  new TreeMap<>(Collections.reverseOrder());

                    for (UsageStats statItem: stats) {
                        statsByLastUsed.put(statItem.getLastTimeUsed(), statItem);
                    }

                    if(service.lastUsageStats != null && !statsByLastUsed.containsKey(service.lastUsageStats.getLastTimeUsed())) {
                        statsByLastUsed.put(service.lastUsageStats.getLastTimeUsed(), service.lastUsageStats);
                    }

                    for (Map.Entry<Long, UsageStats> entry : statsByLastUsed.entrySet()) {
                        AppLogger.debug("UsageStats: " + entry.getValue().getPackageName() + " " + entry.getValue().getLastTimeStamp() + " " + entry.getValue().getLastTimeUsed());
                    }

                    AppLogger.debug("----------");

                    AppLogger.debug("----------");



                    String foregroundPackage = null;

                    // Picks the newest stats entry whose last use was not just a USER_INTERACTION
                    // event. For example, with A last used at 500 and B at 400, and events newest
                    // first USER_INTERACTION at 500 then MOVE_TO_FOREGROUND at 300, A is skipped
                    // and its event stored, and B becomes the foreground package.
                    if(!statsByLastUsed.isEmpty()) {
                        for(Map.Entry<Long, UsageStats> stat: statsByLastUsed.entrySet()) {
                            boolean skipped = false;
                            // Interaction events remembered from earlier snapshots still rule out
                            // their entry after they have left the event window.
                            for(Map.Entry<Long, UsageEvents.Event> storedUsageEvent: service.storedUsageEvents.entrySet()) {
                                if(storedUsageEvent.getValue().getEventType() == UsageEvents.Event.USER_INTERACTION
                                        && storedUsageEvent.getValue().getTimeStamp() == stat.getValue().getLastTimeUsed()) {
                                    skipped = true;
                                    AppLogger.debug("Skipping from stored stats " + stat.getValue().getPackageName());
                                    break;
                                }
                            }

                            if(!skipped) {
                                // Only events newer than the latest MOVE_TO_FOREGROUND are
                                // checked; a matching interaction older than that move does not
                                // cause a skip.
                                for(Map.Entry<Long, UsageEvents.Event> usageEvent: usageEvents.entrySet()) {
                                    if(usageEvent.getValue().getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                        break;
                                    } else if(usageEvent.getValue().getEventType() == UsageEvents.Event.USER_INTERACTION
                                            && usageEvent.getValue().getTimeStamp() == stat.getValue().getLastTimeUsed()) {
                                        skipped = true;
                                        service.storedUsageEvents.put(usageEvent.getValue().getTimeStamp(), usageEvent.getValue());
                                        AppLogger.debug("Skipping from stats " + stat.getValue().getPackageName());
                                        break;
                                    }
                                }

                                if(!skipped) {
                                    // remember the newest usage stats and forget the events stored for older ones
                                    if (service.lastUsageStats == null || service.lastUsageStats.getLastTimeUsed() != stat.getValue().getLastTimeUsed()) {
                                        // Clearing here also drops any event stored during this
                                        // same pass, since storedUsageEvents only concerns the
                                        // entry held in lastUsageStats.
                                        service.lastUsageStats = stat.getValue();
                                        service.storedUsageEvents.clear();
                                    }

                                    foregroundPackage = stat.getValue().getPackageName();
                                    break;
                                }
                            }
                        }
                    }

                    AppLogger.debug("Foreground app from usage stats: " + foregroundPackage);
                    if (foregroundPackage != null)
                        foregroundPackages.add(foregroundPackage);
                }
            } catch (Exception e) {
                AppLogger.debug(e);
            }
        }


        // Below Lollipop the top task of getRunningTasks gives the package; when no task or top
        // activity is found the method returns the empty set at once and /proc is not tried.
        if(foregroundPackages.size() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {

                AppLogger.debug("Using getRunningTasks()");

                ActivityManager.RunningTaskInfo foregroundTaskInfo = getRunningTask();
                if (foregroundTaskInfo != null && foregroundTaskInfo.topActivity != null) {
                    foregroundPackages.add(foregroundTaskInfo.topActivity.getPackageName());
                } else {
                    AppLogger.warn("Could not get foreground task info.");
                    return foregroundPackages;
                }
            } catch (Exception e) {
                AppLogger.warn(e);
            }
        } else if(foregroundPackages.size() == 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !Build.VERSION.RELEASE.contains("5.1.")) {
            // Reached on Lollipop through pre-M releases whose version string lacks "5.1.", and
            // only when usage stats found nothing.
            try {

                AppLogger.debug("Using getRunningAppProcesses()");

                ActivityManager.RunningAppProcessInfo foregroundProcessInfo = getRunningAppProcess();
                // A foreground process can carry several packages; each one not in the blacklist
                // is added.
                if (foregroundProcessInfo != null && foregroundProcessInfo.pkgList != null) {

                    for (String processName : foregroundProcessInfo.pkgList) {

                        // skip blacklisted packages
                        if (!MonitorService.blacklistedPackages.contains(processName)) {
                            foregroundPackages.add(processName);
                        } else {
                            AppLogger.debug("Not adding blacklisted process: " + processName);
                        }
                    }

                } else {
                    AppLogger.warn("Could not get foreground process info.");
                }

            } catch (Exception e) {
                AppLogger.warn(e);
            }
        }


        // Last resort on any release; a /proc result counts only while the screen is on.
        if(foregroundPackages.size() == 0) {
            try {

                AppLogger.debug("Using /proc");

                String foregroundPackage = MonitorService.getForegroundPackageFromProc();

                if (foregroundPackage != null
                        && service.powerManager.isScreenOn())
                    foregroundPackages.add(foregroundPackage);
            } catch (Exception e) {
                AppLogger.warn(e);
            }
        }

        return foregroundPackages;
    }


    /**
     * Returns a RunningTaskInfo of the topmost recent task.
     * @return The top running task in the system.
     */
    private ActivityManager.RunningTaskInfo getRunningTask() {
        // Asks for a single task, so index 0 is the top one when the list is not empty.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo foregroundTaskInfo;

        if (runningTasks == null) {
            AppLogger.error("Error: runningTasks is null");
            foregroundTaskInfo = null;
        } else if (runningTasks.size() > 0) {
            foregroundTaskInfo = runningTasks.get(0);
        } else {
            foregroundTaskInfo = null;
        }

        return foregroundTaskInfo;
    }

    /**
     * Returns a RunningAppProcessInfo of the running process and
     * marked as being in the foreground
     * @return The running process in the foreground
     */
    private ActivityManager.RunningAppProcessInfo getRunningAppProcess() {
        try {
            // processState is read by reflection; if the field does not exist the method logs and
            // returns null.
            Field processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

            // Only processes with foreground importance and a processState of 2 qualify; the first
            // such process is returned.
            for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Integer state = null;
                    try {
                        state = processStateField.getInt(appProcess);
                    } catch (IllegalAccessException e) {
                        AppLogger.warn(e);
                    }
                    if (state != null && state == 2) {
                        return appProcess;
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            AppLogger.warn(e);
        }
        return null;
    }

    @Override
    public void run() {
        // Holding the service lock keeps this snapshot and its rescheduling from interleaving with
        // other code synchronized on that lock.
        synchronized (service.lock) {
            AppLogger.debug("AppSnapshotRunnable run()");

            updateScreenLock();

            service.lastSnapshotTime.set(SystemClock.elapsedRealtime());

            // When monitoring has stopped the task is not reposted and snapshotRunnable is
            // cleared; otherwise it runs again after snapshotInterval on the service handler.
            if(!service.monitoring.get()) {
                service.snapshotRunnable = null;
            } else {
                // Schedule the next snapshot
                service.handler.postDelayed(this, MonitorService.snapshotInterval);
            }
        }
    }
}
