/*
 * Forwards debug, error and info messages to Android Log under the tag the caller gives.
 */
package com.dorvovan.oaf.datahub.util;

import android.util.Log;

/**
 * Tagged log of the mPOS apiv2 layer.
 */
public class AppLogger {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" before it is logged.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
