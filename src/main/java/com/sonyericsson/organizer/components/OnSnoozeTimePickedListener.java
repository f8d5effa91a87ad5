package com.sonyericsson.organizer.components;

/**
 * Callback triggered when the SnoozeTimePicker's value need to be stored
 * Implemented by the host fragment and invoked from SnoozeTimePicker.onClick(...)
 */
public interface OnSnoozeTimePickedListener {
    /**
     * This will tell the host fragment that new chosen value needs to be saved.
     *
     * @param value the chosen snooze time
     */
    void onSnoozeTimePicked(int value);
}
