package com.telmelin.keepscreenon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/**
 * Class that registers a BroadcastReceiver listening for Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
 * Intent.ACTION_DREAMING_STARTED, and Intent.ACTION_DREAMING_STOPPED and updates the inner dreaming state.
 * The DisplayScreenStateReceiver subclass additionally listens for Display changes.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    protected Context context;
    /**
     * While a daydream runs, PowerManager still reports the screen on, so this flag forces "off".
     */
    protected boolean dreaming = false;
    protected ScreenStateListener listener;
    protected PowerManager powerManager;

    public ScreenStateReceiver(Context context) {
        this.context = context;
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Unregister this receiver.
     */
    public void unregister() {
        context.unregisterReceiver(this);
    }

    /**
     * Register this receiver and initially query the screen state.
     */
    public void register(ScreenStateListener listener) {
        // The listener is set before registering because onReceive calls it.
        this.listener = listener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_DREAMING_STARTED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        context.registerReceiver(this, filter);



        // Broadcasts only report changes, so the current state is queried once. Nothing is sent
        // when the screen starts off.
        if(isScreenOn()) this.listener.onScreenOn();
    }

    /**
     * Is the screen actually on?
     * @return true if not dreaming and the PowerManager reports the screen on, false otherwise
     */
    public boolean isScreenOn() {
        return !dreaming && powerManager.isScreenOn();
    }

    /**
     * Handle an Intent
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored.
        if ((intent == null) || (intent.getAction() == null)) return;
        AppLogger.debug("onReceive() " + intent);
        String action = intent.getAction();

        if(action.equals(Intent.ACTION_SCREEN_ON)) {

            listener.onScreenOn();

        } else if(action.equals(Intent.ACTION_SCREEN_OFF)) {

            listener.onScreenOff();

        } else if(action.equals(Intent.ACTION_DREAMING_STARTED)) {

            dreaming = true; listener.onScreenOff();

        } else if(action.equals(Intent.ACTION_DREAMING_STOPPED)) {

            dreaming = false;
            // The screen may have turned off during the dream, so "on" is reported only if it
            // still is.
            if (isScreenOn()) listener.onScreenOn();
        }
    }
}
