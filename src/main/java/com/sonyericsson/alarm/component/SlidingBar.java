/*
 * A seek bar used as a slide-to-confirm control. It is its own change listener, so setting another
 * change listener on it from outside would stop the trigger. When a touch ends at the maximum the
 * trigger listener is called, and either way the bar goes back to zero.
 */
package com.sonyericsson.alarm.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to the end to trigger; let go before the end and the bar slides back.
 */
public class SlidingBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface OnTriggerListener {
        void onTrigger();
    }

    private OnTriggerListener mListener;

    public SlidingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setOnTriggerListenerButton(OnTriggerListener listener) {
        mListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only a release exactly at max counts; a release at max minus one just snaps back.
        if (getProgress() == getMax() && mListener != null) {
            mListener.onTrigger();
        }
        // The bar is reset after the callback as well, so it is ready for the next slide.
        setProgress(0);
    }
}
