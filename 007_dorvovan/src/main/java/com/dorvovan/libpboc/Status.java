package com.dorvovan.libpboc;

/**
 * Status values of the answers the app posts for the kernel and of the kernel's fetch-data replies.
 */
public class Status {
    public static final int OK = 0;
    public static final int ERROR = 1;
}
