package com.telmelin.keepscreenon;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

/**
 * Version of ScreenStateReceiver that also uses the DisplayManager to get the Display state, supported
 * starting from KitKat Watch (API 20).
 */
@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
public class DisplayScreenStateReceiver extends ScreenStateReceiver implements DisplayManager.DisplayListener {

    private DisplayManager displayManager;

    public DisplayScreenStateReceiver(Context context) {
        super(context);
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    /**
     * Loop over each Display and if the state of any Display is
     * Display.STATE_ON; return true.
     *
     * @return true if one of the available displays are on, false otherwise
     */
    private boolean isAnyDisplayOn() {
        Display[] displays = displayManager.getDisplays();
        // A null or empty display array gives false. One display in STATE_ON is enough.
        if ((displays != null) && (displays.length > 0)) for (Display display : displays) {
            AppLogger.debug("Display " + display.getDisplayId() + " state: " + display.getState());

            // Once we've found a 'display on' state, return true
            if (display.getState() == Display.STATE_ON) return true;
        }
        return false;
    }

    /**
     * Unregister this receiver.
     */
    @Override
    public void unregister() {
        super.unregister();
        displayManager.unregisterDisplayListener(this);
    }

    /**
     * Register this receiver and initially query the Display.
     */
    @Override
    public void register(ScreenStateListener listener) {
        // A null handler makes display callbacks run on the calling thread's looper. The listener
        // is added before the initial screen query in super.register.
        displayManager.registerDisplayListener(this, null);
        super.register(listener);
    }

    /**
     * Is the Display actually on?
     * @return false while dreaming, true if any Display is on, otherwise the PowerManager's screen state
     */
    @Override
    public boolean isScreenOn() {
        // When no display is on, PowerManager decides.
        return !dreaming && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH && isAnyDisplayOn() || powerManager.isScreenOn());
    }

    @Override
    public void onDisplayAdded(int displayId) {
    }

    @Override
    public void onDisplayChanged(int displayId) {
        AppLogger.debug("onDisplayChanged()");
        // This path uses display state alone; the dreaming flag is not consulted here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (isAnyDisplayOn()) {
                listener.onScreenOn();
            } else {
                listener.onScreenOff();
            }
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
    }
}
