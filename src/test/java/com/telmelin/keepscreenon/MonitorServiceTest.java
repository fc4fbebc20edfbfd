/*
 * Robolectric tests of MonitorService with a saved record choosing CHOSEN and shadow usage stats
 * saying which app was used last. Each test starts the service and advances the main looper one
 * snapshotInterval so the loop runs. It then changes the front app, keyguard, screen, display,
 * daydream state or saved choice and checks the wake lock and notification text.
 */
package com.telmelin.keepscreenon;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.telmelin.keepscreenon.data.InstalledApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private static final String CHOSEN = "com.example.chosen";
    private static final String OTHER = "com.example.other";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsageStatsManager usageStatsManager = context.getSystemService(UsageStatsManager.class);
    /**
     * Usage times are offsets from this: CHOSEN is used at now - 2000, and OTHER later at now -
     * 1000.
     */
    private final long now = System.currentTimeMillis();
    private ServiceController<MonitorService> controller;

    @Before
    public void chooseAppAndPutItInFront() {
        InstalledApp app = new InstalledApp();
        app.setPackagename(CHOSEN);
        app.setKeepscreenon(true);
        app.save();
        use(CHOSEN, now - 2000);
    }

    private void use(String packageName, long time) {
        // A daily UsageStats entry whose last use is time and which covers the minute before it.
        shadowOf(usageStatsManager).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(time - 60000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    private MonitorService start() {
        // The first snapshot runs as soon as onCreate finds the screen on, before the choices load.
        controller = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        nextSnapshot();
        return controller.get();
    }

    private static void nextSnapshot() {
        // Advances the main looper by snapshotInterval, running any posts due within that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(MonitorService.snapshotInterval));
    }

    private static boolean screenKeptOn() {
        // The service creates the only wake lock, so the latest one is its own.
        return ShadowPowerManager.getLatestWakeLock().isHeld();
    }

    private String notificationText(MonitorService service) {
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void chosenAppInFrontKeepsScreenOnUntilAnotherComesToFront() {
        MonitorService service = start();
        assertTrue(screenKeptOn());
        assertEquals(context.getString(R.string.keeping_screen_on), notificationText(service));

        // OTHER's use, a second after CHOSEN's, is expected to make it the front app.
        use(OTHER, now - 1000);
        nextSnapshot();
        assertFalse(screenKeptOn());
        assertEquals(context.getString(R.string.letting_screen_off), notificationText(service));
    }

    @Test
    public void keyguardLetsScreenTurnOff() {
        start();
        // Restricted input mode is how the shadow keyguard reports a locked device.
        shadowOf(context.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        nextSnapshot();
        assertFalse(screenKeptOn());
    }

    @Test
    public void screenOffLetsGoAndEndsTheLoop() {
        MonitorService service = start();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        nextSnapshot();
        assertFalse(screenKeptOn());
        // Null means the loop ended after seeing monitoring false.
        assertNull(service.snapshotRunnable);
    }

    @Test
    public void displayTurningOffLetsGo() {
        start();
        DisplayManager displayManager = context.getSystemService(DisplayManager.class);
        // Turning the default display off, with no broadcast sent, must also let the screen turn
        // off.
        shadowOf(displayManager.getDisplay(Display.DEFAULT_DISPLAY)).setState(Display.STATE_OFF);
        nextSnapshot();
        assertFalse(screenKeptOn());
    }

    @Test
    public void daydreamCountsAsScreenOff() {
        MonitorService service = start();
        context.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STARTED));
        nextSnapshot();
        assertFalse(screenKeptOn());
        assertNull(service.snapshotRunnable);

        context.sendBroadcast(new Intent(Intent.ACTION_DREAMING_STOPPED));
        // idle runs the newly posted loop at once, without waiting an interval.
        shadowOf(getMainLooper()).idle();
        assertTrue(screenKeptOn());
    }

    @Test
    public void userInteractionWithAnotherAppDoesNotBringItToFront() {
        // OTHER has the later usage stats and a USER_INTERACTION event at that time, yet CHOSEN is
        // expected to stay in front.
        use(OTHER, now - 1000);
        shadowOf(usageStatsManager).addEvent(OTHER, now - 1000, UsageEvents.Event.USER_INTERACTION);
        start();
        assertTrue(screenKeptOn());
    }

    @Test
    public void startingAgainPicksUpAChangedChoice() {
        start();
        InstalledApp app = InstalledApp.listAll(InstalledApp.class).get(0);
        app.setKeepscreenon(false);
        app.save();
        // A second start command reloads the saved choices, as a check box click in MainActivity
        // does.
        controller.startCommand(0, 2);
        nextSnapshot();
        assertFalse(screenKeptOn());
    }

    @Test
    public void destroyLetsGo() {
        MonitorService service = start();
        // Destruction alone must release the wake lock and clear the loop.
        controller.destroy();
        assertFalse(screenKeptOn());
        assertNull(service.snapshotRunnable);
    }
}
