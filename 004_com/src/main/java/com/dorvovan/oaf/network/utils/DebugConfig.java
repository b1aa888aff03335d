package com.dorvovan.oaf.network.utils;

/**
 * Encapsulate log print config
 */

public class DebugConfig {
    public DebugConfig() {
    }

    /**
     * LogUtils.debug reads this on every call; false drops all debug output.
     */
    public static boolean enabled = true;
}
