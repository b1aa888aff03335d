/*
 * Writes debug messages to the Android log while DebugConfig.enabled is true, prefixing each with
 * the caller's class, method and line.
 */
package com.dorvovan.oaf.network.utils;

import android.util.Log;

/**
 * log utils
 */

public class LogUtils {
    public static void debug(String TAG, String s) {

        if (!DebugConfig.enabled) {
            return;
        }

        s = buildLogMessage(s);
        Log.d(TAG, s);
    }

    protected static String buildLogMessage(String message) {
        StackTraceElement[] traces = new Throwable().fillInStackTrace().getStackTrace();
        // Index 2 skips this method and debug.
        StackTraceElement caller = traces[2];
        return caller.getClassName() + '.' + caller.getMethodName()
                + "() line:" + caller.getLineNumber() + ' ' + message;
    }
}
