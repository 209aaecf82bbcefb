package com.solraria.kaas.logging;

import android.util.Log;

/**
 * The SDK's logger, over {@link android.util.Log}. A message is formatted with its arguments only
 * when it has some; {@link #tag(String)} names the tag of the next call on this thread.
 */
public final class Plop {

    private static final String DEFAULT_TAG = "KaaS";
    private static final ThreadLocal<String> NEXT_TAG = new ThreadLocal<>();

    private Plop() {
    }

    public static void tag(String tag) {
        NEXT_TAG.set(tag);
    }

    public static void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable throwable) {
        log(Log.WARN, throwable, null);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable throwable) {
        log(Log.ERROR, throwable, null);
    }

    public static void e(Throwable throwable, String message, Object... args) {
        log(Log.ERROR, throwable, message, args);
    }

    private static void log(int priority, Throwable throwable, String message, Object... args) {
        String tag = NEXT_TAG.get();
        NEXT_TAG.remove();
        String text = message == null ? "" : message;
        if (message != null && args != null && args.length > 0) {
            text = String.format(message, args);
        }
        if (throwable != null) {
            text = text.isEmpty() ? Log.getStackTraceString(throwable) : text + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }
}
