/*
 * MonitorService implements these two callbacks to start and stop its foreground app loop.
 */
package com.telmelin.keepscreenon;

/**
 * Told by ScreenStateReceiver when the screen turns on or off.
 */
public interface ScreenStateListener {
    void onScreenOn();

    void onScreenOff();
}
