/*
 * Writes each event as one debug line, "Event category: action", through the alarm package's Log.
 */
package com.sonyericsson.organizer.events;

import android.content.Context;

import com.sonyericsson.alarm.Log;

/**
 * Writes each event to the log.
 */
public class LogEventTracker implements EventTracker {

    public LogEventTracker(Context context) {
    }

    @Override
    public void sendEvent(String category, String action) {
        Log.d("Event " + category + ": " + action);
    }
}
