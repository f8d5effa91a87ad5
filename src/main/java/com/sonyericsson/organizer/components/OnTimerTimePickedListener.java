package com.sonyericsson.organizer.components;

/**
 * Callback triggered when the time picker is done or cancelled
 */
public interface OnTimerTimePickedListener {
    /**
     * This will tell the host fragment that time needs to be saved.
     *
     * @param hours Hour value
     * @param minutes Minutes value
     * @param seconds Seconds value
     */
    void onTimePicked(int hours, int minutes, int seconds);

    /**
     * This will tell the host fragment that time needs to be cancelled.
     */
    void onCancelled();

}
