/*
 * Draws an analog stopwatch dial with 300 ticks, one per fifth of a second, plus an arc and tick
 * colors that advance one full turn per minute. setStopWatchTimerText turns elapsed milliseconds
 * into durationAngle, colorCounter and mInverseColor, then invalidates. onDraw blits a cached face
 * bitmap, and drawTimerArc then recolors every tick paint from that state and redraws the ticks.
 * Odd minutes swap the passed and unpassed colors.
 */
package com.sonyericsson.organizer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.stopwatch.Stopwatch;
import com.sonyericsson.organizer.stopwatch.StopwatchFragment;

/**
 * View for showing the stopwatch counter
 */
public class StopwatchCounter extends AnalogCounter {
    private static final float FULL_ANGLE = 360;
    private static final float MID_LANE_ANGLE = 0.25f;
    private static final float MINUTE_LINE_LENGTH = 15f;
    private static final float HOUR_LINE_LENGTH = 25f;
    private static final float TENTH_LINE_LENGTH = 8f;
    private static final float MINUTE_LINE_WIDTH = 1f;
    private static final int HALF_TIME_LINES = 150; //Half the number of lines
    private static final int TOTAL_TIME_LINES = HALF_TIME_LINES * 2; //Number of lines. One every 1/5 of a second
    private static final float FRAME_SHADOW_WIDTH = 32f;
    protected int mCountdownColor;
    protected int mDefaultColor;
    protected int mWhiteColor;
    /**
     * Four floats per tick, in the order outer x, outer y, inner x, inner y, in unscaled dial
     * units.
     */
    private float[] timeLines = new float[TOTAL_TIME_LINES * 4];
    private Paint[] timeLinesColor = new Paint[TOTAL_TIME_LINES];
    private boolean mInverseColor;
    private long mTime;

    /**
     * Constructor for XML layout
     *
     * @param context The context to fetch resources from
     * @param attrSet The set of attributes from XML
     */
    public StopwatchCounter(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        // initTimeLinesColor copies mDefaultColor, so initColors must have set it before this
        // point.
        initTimeLines();
        initTimeLinesColor();
    }

    @Override
    void initColors(Context context) {
        mCountdownColor = getResources().getColor(R.color.stopwatch_circle_color_shadow);
        mWhiteColor = getResources().getColor(R.color.stopwatch_circle_color);
        mDefaultColor = getResources().getColor(R.color.stopwatch_circle_time_lines_color);
    }

    private void drawAllLines(Canvas canvas) {
        // Scales the canvas without save/restore, so the arc in drawTimerArc must be drawn before
        // this call.
        canvas.scale(scale, scale);
        strokePaint.setStrokeWidth(MINUTE_LINE_WIDTH);
        for (int i = 0; i < timeLines.length; i += 4) {
            canvas.drawLine(timeLines[i], timeLines[i + 1], timeLines[i + 2], timeLines[i + 3], timeLinesColor[i / 4]);
        }
    }

    /**
     * Calculate the end points of the tick lines of the dial.
     * The dial is centered at 232 with an outer tick radius of 200.
     */
    private void initTimeLines() {
        int length = timeLines.length;
        // Starting at PI puts tick 0 straight above the center, and each PI/150 step moves
        // clockwise on screen, so 300 steps make a full circle.
        double angle = Math.PI;
        float tenthRadius = 200f - TENTH_LINE_LENGTH;
        float minuteRadius = 200f - MINUTE_LINE_LENGTH;
        float hourRadius = 200f - HOUR_LINE_LENGTH;

        for (int i = 0; i < length; i += 4) {
            // These tests use the array index i, which is a multiple of 4. Tick 1 (i=4) is short,
            // with inner radius 192; tick 5 (i=20) is medium at 185; tick 25 (i=100) is long at
            // 175.
            if (i % 5 != 0) {
                timeLines[i] = (float)(RADIUS - 200f * Math.sin(angle));
                timeLines[i + 1] = (float)(RADIUS + 200f * Math.cos(angle));
                timeLines[i + 2] = (float)(RADIUS - tenthRadius * Math.sin(angle));
                timeLines[i + 3] = (float)(RADIUS + tenthRadius * Math.cos(angle));
            } else if (i % 25 == 0) {
                timeLines[i] = (float)(RADIUS - 200f * Math.sin(angle));
                timeLines[i + 1] = (float)(RADIUS + 200f * Math.cos(angle));
                timeLines[i + 2] = (float)(RADIUS - hourRadius * Math.sin(angle));
                timeLines[i + 3] = (float)(RADIUS + hourRadius * Math.cos(angle));
            } else {
                timeLines[i] = (float)(RADIUS - 200f * Math.sin(angle));
                timeLines[i + 1] = (float)(RADIUS + 200f * Math.cos(angle));
                timeLines[i + 2] = (float)(RADIUS - minuteRadius * Math.sin(angle));
                timeLines[i + 3] = (float)(RADIUS + minuteRadius * Math.cos(angle));
            }
            angle += Math.PI / HALF_TIME_LINES;
        }
    }

    private void initTimeLinesColor() {
        for (int i = 0; i < timeLinesColor.length; i++) {
            // Creates fresh Paints, so a reset drops the colors set by earlier draws.
            timeLinesColor[i] = new Paint();
            timeLinesColor[i].setColor(mDefaultColor);
            timeLinesColor[i].setStrokeWidth(MINUTE_LINE_WIDTH);
        }
    }

    /**
     * Invoked when the stopwatch time is set to a negative value.
     * Clears the TimerArc path to be redrawn on the next pass
     */
    private void resetStopwatch() {
        initTimeLinesColor();
        mInverseColor = true;
        durationAngle = 0;
        invalidate();
    }

    @Override
    void drawClockFace(Canvas canvas) {

    }

    @Override
    void createClockFaceBitmap() {
        // Draws the same ring and ticks in two colors; onDraw picks one by elapsed minutes.
        clockWhiteFace = Bitmap.createBitmap(size - 2, size - 2, Bitmap.Config.ARGB_8888);
        drawClockFace(new Canvas(clockWhiteFace), mWhiteColor);
        clockGrayFace = Bitmap.createBitmap(size - 2, size - 2, Bitmap.Config.ARGB_8888);
        drawClockFace(new Canvas(clockGrayFace), mDefaultColor);
    }

    void drawClockFace(Canvas canvas, int color) {
        canvas.scale(scale, scale);
        strokePaint.setStrokeCap(Paint.Cap.BUTT);
        strokePaint.setStrokeWidth(TIMER_CIRCLE_WIDTH);
        strokePaint.setColor(color);
        canvas.drawCircle(RADIUS, RADIUS, 206f, strokePaint);

        strokePaint.setStrokeWidth(MINUTE_LINE_WIDTH);
        canvas.drawLines(timeLines, strokePaint);
    }

    @Override
    void drawTimerArc(Canvas canvas) {
        strokePaint.setColor(mCountdownColor);
        Path timerPath = new Path();
        // In odd minutes a full turn is subtracted, so the negative sweep runs back over the part
        // of the ring not yet reached. For example, durationAngle 90 gives 89.75 in minute 0 and
        // -270.25 in minute 1.
        timerPath.addArc(TIMER_CIRCLE_BORDER, RIGHT_ANGLE, mInverseColor ? durationAngle - FULL_ANGLE - MID_LANE_ANGLE
                : durationAngle - MID_LANE_ANGLE);
        strokePaint.setStrokeWidth(TIMER_CIRCLE_WIDTH * scale);
        // Only the arc is skipped in RESET mode; the ticks are still recolored and drawn.
        if (StopwatchFragment.getStopwatch().getMode() != Stopwatch.RESET) {
            canvas.drawPath(timerPath, strokePaint);
        }
        for (int i = 0; i < timeLinesColor.length; i++) {
            if (i < colorCounter) {
                timeLinesColor[i].setColor(mInverseColor ? mDefaultColor : mCountdownColor);
            } else {
                timeLinesColor[i].setColor(mInverseColor ? mCountdownColor : mDefaultColor);
            }
        }
        if (colorCounter > 0) {
            // The tick at colorCounter also counts as passed once counting has begun;
            // setStopWatchTimerText keeps this index below 300.
            timeLinesColor[colorCounter].setColor(mInverseColor ? mDefaultColor : mCountdownColor);
        }
        drawAllLines(canvas);
    }

    @VisibleForTesting
    public long getStopwatchTime() {
        return mTime;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (includeAnalogClock) {
            // Before 60000 ms the mDefaultColor face is shown, and from then on the mWhiteColor
            // face.
            canvas.drawBitmap(mTime / 60000L >= 1 ? clockWhiteFace : clockGrayFace, 0, 0, fillPaint);
            drawClockFace(canvas);
            drawTimerArc(canvas);
        }
    }

    /**
     * Update StopwatchCounter ui.
     *
     * @param time The elapsed time in milliseconds.
     */
    public void setStopWatchTimerText(long time) {
        mTime = time;
        // One turn per 60 s: 75000 ms gives 450 degrees, which is reduced to 90 below.
        durationAngle = (mTime / 1000f) / 60 * FULL_ANGLE;
        durationAngle %= FULL_ANGLE;
        colorCounter = (int) (durationAngle / TIME_LINE_ANGLE);
        colorCounter %= TOTAL_TIME_LINES;
        // Odd minutes invert the colors: 75000 ms is minute 1, so inverse; 130000 ms is minute 2,
        // so not.
        if ((mTime / 60000L) % 2 == 1) {
            mInverseColor = true;
        } else {
            mInverseColor = false;
        }
        invalidate();
    }

    /**
     * Set the time of the stopwatch
     *
     * @param millis milliseconds that have passed since the stopwatch was started
     */
    public void setStopwatchTime(long millis) {
        // Only negative values act here, resetting the tick colors and the angle.
        if (millis < 0) {
            resetStopwatch();
        }
    }
}
