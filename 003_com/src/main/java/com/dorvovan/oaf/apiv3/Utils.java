package com.dorvovan.oaf.apiv3;

import android.os.SystemProperties;

/**
 * System property access for the SDK. An unset property reads as "" (or the given default).
 */
public final class Utils {

    private Utils() {
    }

    public static String getProperty(String key) {
        return SystemProperties.get(key, "");
    }

    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getPropertyInt(String key) {
        return SystemProperties.getInt(key, 0);
    }

    /** Returns false when the property cannot be set. */
    public static boolean setProperty(String key, String value) {
        try {
            SystemProperties.set(key, value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
