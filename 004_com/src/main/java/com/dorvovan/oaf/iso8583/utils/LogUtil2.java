/*
 * Thin wrappers over android.util.Log that do nothing while LogConfig.enabled is false. Each one
 * prefixes the message with the calling class, method and line number, taken from a fresh stack
 * trace.
 */
package com.dorvovan.oaf.iso8583.utils;

import android.util.Log;

public class LogUtil2 {


    public static void logDebug(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.d(tag, formatMessage(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.i(tag, formatMessage(msg));
        }
    }

    public static void logError(String tag, String msg) {
        if (LogConfig.enabled) {
            Log.e(tag, formatMessage(msg));
        }
    }

    protected static String formatMessage(String msg) {
        Throwable stack = new Throwable().fillInStackTrace();
        StackTraceElement[] trace = stack.getStackTrace();
        // Frame 0 is formatMessage and frame 1 is the logDebug, logInfo or logError call, so frame
        // 2 is their caller. Calling formatMessage from anywhere else would report the wrong
        // frame.
        String caller = trace[2].getClassName() + "." + trace[2].getMethodName() + "() line:" + trace[2].getLineNumber() + " " + msg;
        return caller;
    }
}
