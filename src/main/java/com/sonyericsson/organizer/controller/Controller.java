/*
 * Keeps one process-wide instance, created when the class loads and reached through getController,
 * with a list to which event trackers are appended in call order; duplicates are kept.
 */
package com.sonyericsson.organizer.controller;

import com.sonyericsson.organizer.events.EventTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the event trackers of the app.
 */
public final class Controller {

    private static final Controller CONTROLLER = new Controller();

    private final List<EventTracker> mEventTrackers = new ArrayList<>();

    private Controller() { }

    public static Controller getController() {
        return CONTROLLER;
    }

    public void addEventTracker(EventTracker tracker) {
        mEventTrackers.add(tracker);
    }
}
