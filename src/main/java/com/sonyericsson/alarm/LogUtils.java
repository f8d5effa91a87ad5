/*
 * Debug loggers that prefix each line with their own tag and write under the shared Log tag.
 */
package com.sonyericsson.alarm;

/**
 * Loggers that name the class they log for.
 */
public final class LogUtils {

    private LogUtils() { }

    public static class Logger {
        private final String mTag;

        public Logger(String tag) {
            mTag = tag;
        }

        public void d(String message, Object... args) {
            // Arguments are appended with no separator: with tag Alarms, d("count ", 3) logs
            // "Alarms: count 3".
            StringBuilder line = new StringBuilder(message);
            for (Object arg : args) {
                line.append(arg);
            }
            android.util.Log.d(Log.LOGTAG, mTag + ": " + line);
        }
    }
}
