/*
 * Shows a dialog with three number pickers for hours (0–23), minutes and seconds (0–59), and
 * reports the chosen values through a listener. onCreateDialog fills the pickers from the saved
 * state if there is one, and otherwise from the fragment arguments, both read under the KEY_
 * constants. onSaveInstanceState writes the current picker values back under the same keys, so a
 * recreated dialog reopens where it was. Both buttons go to onClick, which calls onTimePicked or
 * onCancelled. The getters read the pickers, so they work only after onCreateDialog has run.
 */
package com.sonyericsson.organizer.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import com.sonyericsson.organizer.R;

/**
 * Picks a timer duration: hours, minutes and seconds.
 */
public class TimerTimePicker extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String KEY_HOURS = "hours_argument";
    public static final String KEY_MINUTES = "minutes_argument";
    public static final String KEY_SECONDS = "seconds_argument";

    private NumberPicker mHours;
    private NumberPicker mMinutes;
    private NumberPicker mSeconds;
    /**
     * May stay null; then a button press only closes the dialog.
     */
    private OnTimerTimePickedListener mListener;

    public void setOnTimerTimePickedListener(OnTimerTimePickedListener listener) {
        mListener = listener;
    }

    private static NumberPicker setUp(View view, int id, int max, int value) {
        NumberPicker picker = (NumberPicker) view.findViewById(id);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue(value);
        return picker;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state wins over the arguments, so values the user has turned survive recreation
        // instead of going back to the starting ones. With no saved state, arguments must have
        // been set, and a missing key reads as 0.
        Bundle values = savedInstanceState != null ? savedInstanceState : getArguments();
        // The root is null because the dialog becomes the view's parent through setView below.
        View view = getActivity().getLayoutInflater().inflate(R.layout.timer_time_picker, null);
        mHours = setUp(view, R.id.timer_picker_hours, 23, values.getInt(KEY_HOURS));
        mMinutes = setUp(view, R.id.timer_picker_minutes, 59, values.getInt(KEY_MINUTES));
        mSeconds = setUp(view, R.id.timer_picker_seconds, 59, values.getInt(KEY_SECONDS));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.timer_set_time)
                .setView(view)
                .setPositiveButton(R.string.ok, this)
                .setNegativeButton(R.string.Cancel, this)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Reads the pickers, so it relies on onCreateDialog having created them.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_HOURS, getHours());
        outState.putInt(KEY_MINUTES, getMinutes());
        outState.putInt(KEY_SECONDS, getSeconds());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener == null) {
            return;
        }
        // Any button other than OK counts as a cancel.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mListener.onTimePicked(getHours(), getMinutes(), getSeconds());
        } else {
            mListener.onCancelled();
        }
    }

    public int getHours() {
        return mHours.getValue();
    }

    public int getMinutes() {
        return mMinutes.getValue();
    }

    public int getSeconds() {
        return mSeconds.getValue();
    }
}
