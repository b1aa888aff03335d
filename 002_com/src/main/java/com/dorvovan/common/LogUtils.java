/*
 * Each level method hands its Android priority to log, which formats the message and prints it
 * under one fixed tag.
 */
package com.dorvovan.common;

import android.util.Log;

/**
 * SDK log: messages in slf4j form, each {} takes the next argument. A Throwable left over as the
 * last argument is logged with its stack trace. Never throws.
 */
public class LogUtils {

    private static final String TAG = "DorvovanSDK";

    public static void trace(String fmt, Object... args) {
        log(Log.VERBOSE, fmt, args);
    }

    public static void debug(String fmt, Object... args) {
        log(Log.DEBUG, fmt, args);
    }

    public static void info(String fmt, Object... args) {
        log(Log.INFO, fmt, args);
    }

    public static void warn(String fmt, Object... args) {
        log(Log.WARN, fmt, args);
    }

    public static void error(String fmt, Object... args) {
        log(Log.ERROR, fmt, args);
    }

    /**
     * Any failure while formatting or printing is swallowed here, which is what keeps logging from
     * ever throwing into the caller.
     */
    private static void log(int priority, String fmt, Object[] args) {
        try {
            Log.println(priority, TAG, format(fmt, args));
        } catch (Throwable ignored) {
        }
    }

    static String format(String fmt, Object[] args) {
        String text = String.valueOf(fmt);
        if (args == null || args.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Placeholders are filled left to right until either runs out. Extra {} stay literal, and
        // extra arguments are dropped.
        while (used < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(String.valueOf(args[used++]));
            from = at + 2;
        }
        sb.append(text.substring(from));
        Object last = args[args.length - 1];
        // Only an unconsumed Throwable gets a trace: format("x {}", [e]) inserts e's text, while
        // format("x", [e]) gives "x", a newline, then the stack trace.
        if (used < args.length && last instanceof Throwable) {
            sb.append('\n').append(Log.getStackTraceString((Throwable) last));
        }
        return sb.toString();
    }
}
