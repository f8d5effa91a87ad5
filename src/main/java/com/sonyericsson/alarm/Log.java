/*
 * Static logging wrappers that send every message to logcat at its level under the one tag, plus a
 * formatter for timestamps in log lines.
 */
package com.sonyericsson.alarm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The clock's logger: every line goes to logcat under one tag.
 */
public final class Log {

    public static final String LOGTAG = "AlarmClock";

    private Log() { }

    public static void v(String message) {
        android.util.Log.v(LOGTAG, message);
    }

    public static void d(String message) {
        android.util.Log.d(LOGTAG, message);
    }

    public static void w(String message) {
        android.util.Log.w(LOGTAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(LOGTAG, message);
    }

    public static void wtf(String message) {
        android.util.Log.wtf(LOGTAG, message);
    }

    public static String formatTime(long millis) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits the same in every locale, and the pattern runs from year to
        // milliseconds in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(millis));
    }
}
