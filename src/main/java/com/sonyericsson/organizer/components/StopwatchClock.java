/*
 * Reuses the AnalogClock face and second hand to show time elapsed since a start moment, with a
 * digital text label in place of the hour and minute hands. The update loop posts this class's own
 * runnable, which splits the elapsed time into the inherited hour, minute and second fields and
 * redraws each frame. Elapsed time is measured from mStartTime, which is set by setStopwatchTime;
 * until then it is zero, so elapsed counts from the epoch. The label text is never computed here:
 * it comes from resetStopwatch or setStopWatchTimerText.
 */
package com.sonyericsson.organizer.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.organizer.R;

/**
 * Extending AnalogClock, change graphics and counting direction.
 */
public class StopwatchClock extends AnalogClock {

    private static final int DIGITAL_TIMER_COLOR = 0xFF333333;

    /**
     * Wall-clock milliseconds at which the stopwatch read zero, worked out as now minus the given
     * elapsed time.
     */
    private long mStartTime;

    private String mTimeText;

    /**
     * This default is replaced in the constructor by the dimension resource.
     */
    private float mDigitalTimeLabelSize = 114f;

    // Updates the stopwatch at regular intervals.
    private Runnable updateTimeTask = new Runnable() {
        // Unlike the base task, this one invalidates on every run, about every 33 ms (1000 / 30 in
        // integer division).
        @Override
        public void run() {
            updateStopwatch();
            invalidate();
            updateHandler.postDelayed(updateTimeTask, 1000 / fps);
        }
    };

    /**
     * Initialize properties and start update timer
     * @param context The component context.
     * @param attrs The attribute set to theme this component.
     */
    public StopwatchClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = context.getResources();
        mDigitalTimeLabelSize = resources.getDimension(R.dimen.clock_digital_text_size);

        // Digital clock text should have bold text
        fillPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        resetStopwatch();
    }

    @Override
    public void onResume() {
        // Posts this class's task, so the base class task that reads the wall clock never runs and
        // never overwrites the stopwatch fields.
        updateHandler.post(updateTimeTask);
    }

    @Override
    public void onPause() {
        // secondAnimationOffset is not reset here, so a stopped stopwatch keeps its hand's
        // position within the second.
        updateHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The face is drawn whether or not the draw-clock-face flag is set, and the hour and
        // minute hands are skipped.
        canvas.drawBitmap(clockFace, 0, 0, fillPaint);
        canvas.scale(scale, scale);
        drawDigitalTimer(canvas);
        drawSecondDial(canvas);
        float antiscale = 1 / scale;
        canvas.scale(antiscale, antiscale);
        canvas.drawBitmap(dialCap, 0, 0, fillPaint);
    }

    /**
     * Set stopwatch time:
     * - Set start time and reset
     * @param time Elapsed time.
     * @param running Whether the stopwatch is running.
     */
    public void setStopwatchTime(long time, boolean running) {
        // For example, a time of 5000 gives a start 5 s in the past. A negative time still sets
        // mStartTime but then zeroes the hands and text.
        mStartTime = System.currentTimeMillis() - time;
        if (time < 0) {
            resetStopwatch();
        } else {
            if (running) {
                onResume();
            } else {
                // When not running, the fields are computed once and no redraw is requested here.
                updateStopwatch();
            }
        }
    }

    /**
     * Called when stopwatch timer text should be updated
     * @param time Time in text format
     */
    public void setStopWatchTimerText(String time) {
        mTimeText = time;
    }

    private void resetStopwatch() {
        mTimeText = "00:00.0";
        secondAnimationOffset = 0;
        hour = 0;
        minute = 0;
        second = 0;
        invalidate();
    }

    private void drawDigitalTimer(Canvas canvas) {
        // Draw the timer
        fillPaint.setColor(DIGITAL_TIMER_COLOR);
        fillPaint.setTextSize(mDigitalTimeLabelSize);
        fillPaint.setTextAlign(Paint.Align.CENTER);
        // Centered horizontally, with the baseline at 477 on the 636 scale, halfway between the
        // dial center and the bottom edge.
        canvas.drawText(mTimeText, radius, 318f + 159f, fillPaint);
    }

    public void updateStopwatchUI() {
        updateStopwatch();
        invalidate();
    }

    private void updateStopwatch() {
        long elapsed = System.currentTimeMillis() - mStartTime;
        // For elapsed 3,725,400 ms: hour 1, totalMinutes 62, minute 2, second 3725 − 3720 = 5,
        // offset 0.4, so the hand is drawn at 5.4 × 6 = 32.4 degrees.
        hour = (int) Math.floor(elapsed / (60 * 60 * 1000.0));
        int totalMinutes = (int) Math.floor(elapsed / (60 * 1000.0));
        minute = totalMinutes - (hour * 60.0f);
        second = (int) (Math.floor(elapsed / 1000.0) - (totalMinutes * 60));
        secondAnimationOffset = (elapsed % 1000) / 1000.0f;
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        // Built from the fields last set by updateStopwatch. Zero hours, minutes and seconds give
        // the not-started message. A whole minute or hour with zero seconds, such as 1 h 0 m 0 s,
        // reaches the final branch and announces zero seconds.
        StringBuffer message = new StringBuffer();
        int h = (int) hour;
        int m = (int) minute;
        float s = second;

        if (hour > 0) {
            if (h == 1) {
                message.append(" ").append(getResources().getString(R.string.hour));
            } else if (h > 1) {
                message.append(" ").append(getResources().getString(R.string.hours, h));
            }
            message.append(" ");
        }
        if (m > 0) {
            if (m == 1) {
                message.append(" ").append(getResources().getString(R.string.minute));
            } else if (m > 1) {
                message.append(" ").append(getResources().getString(R.string.minutes, m));
            }
            message.append(" ");
        }
        if (s > 0) {
            message.append(" ").append(getResources().getString(R.string.seconds, s));
        } else if (h == 0 && m == 0 && s == 0) {
            message.append(getResources().getString(R.string.accessibility_stopwatch_not_started));
        } else {
            message.append(getResources().getString(R.string.seconds, 0));
        }
        setContentDescription(message.toString());

    }
}
