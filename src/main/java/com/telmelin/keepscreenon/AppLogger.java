/*
 * Static helpers that send debug, warning and error messages to android.util.Log, all under the
 * one tag held in TAG; the Throwable forms log its stack trace instead of a message.
 */
package com.telmelin.keepscreenon;

import android.util.Log;

/**
 * Writes the app's messages to android.util.Log under one tag.
 */
public class AppLogger {
    private static final String TAG = "KeepScreenOn";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void debug(Throwable throwable) {
        Log.d(TAG, Log.getStackTraceString(throwable));
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void warn(Throwable throwable) {
        Log.w(TAG, throwable);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
