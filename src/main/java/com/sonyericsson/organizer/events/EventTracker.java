/*
 * Receives each event as a category string and an action string.
 */
package com.sonyericsson.organizer.events;

/**
 * Records the user interface events the controller hands on.
 */
public interface EventTracker {
    void sendEvent(String category, String action);
}
