/*
 * Global switch checked by each LogUtil2 method on every call, so setting it to false silences all
 * three.
 */
package com.dorvovan.oaf.iso8583.utils;

public class LogConfig {
    public static boolean enabled = true;
}
