package com.sonyericsson.organizer.timer;

/**
 * Common timer subscriber interface.
 */
public interface TimerSubscriber {

    /**
     * Updates the given time.
     *
     * @param expired Specifies if the timer is already expired.
     * @param millisLeft The time left in milliseconds.
     */
    void updateTime(boolean expired, long millisLeft);
}
