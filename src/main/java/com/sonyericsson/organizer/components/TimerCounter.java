/*
 * Draws the countdown timer dial: a ring cached once in a bitmap, plus an arc and a dot on each
 * frame, both placed by the shared durationAngle. onDraw blits the bitmap and adds the arc and dot
 * only while millisLeft is positive or the timer's shared mode is RESET.
 */
package com.sonyericsson.organizer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.timer.TimerActivity;

/**
 * View for showing the timer counter.
 */
public class TimerCounter extends AnalogCounter {
    private int mTimerGrayFace;
    private int mTimerArcColor;
    private int mScrubberColor;

    /**
     * Constructor for XML layout
     *
     * @param context The context to fetch resources from
     * @param attrSet The set of attributes from XML
     */
    public TimerCounter(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    @Override
    void initColors(Context context) {
        mTimerGrayFace = ContextCompat.getColor(context, R.color.timer_circle_color);
        mTimerArcColor = ContextCompat.getColor(context, R.color.timer_circle_color_shadow);
        mScrubberColor = ContextCompat.getColor(context, R.color.timer_circle_scrubber_color);
    }

    private Path getScrubber() {
        Path scrubber = new Path();
        // dot at the twelve o'clock position of the dial
        scrubber.addCircle(RADIUS, 26f, 13f, Path.Direction.CCW);
        return scrubber;
    }

    @Override
    void createClockFaceBitmap() {
        clockFace = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(clockFace);
        // Scaling here lets drawClockFace work in unscaled dial coordinates, and the ring is drawn
        // once rather than on every frame.
        newCanvas.scale(scale, scale);
        drawClockFace(newCanvas);
    }

    @Override
    protected void drawClockFace(Canvas canvas) {
        strokePaint.setStrokeWidth(TIMER_CIRCLE_WIDTH);
        strokePaint.setColor(mTimerGrayFace);
        canvas.drawCircle(RADIUS, RADIUS, 206f, strokePaint);
    }

    protected void drawScrubber(Canvas canvas) {
        Matrix matrix = new Matrix();
        // Rotating the dot about the dial center by durationAngle moves it along the ring. A fresh
        // Path is built on each call because transform changes the path in place.
        matrix.setRotate(durationAngle, RADIUS, RADIUS);
        Path pathScrubber = getScrubber();
        pathScrubber.transform(matrix);
        fillPaint.setColor(mScrubberColor);
        canvas.drawPath(pathScrubber, fillPaint);
    }

    @Override
    void drawTimerArc(Canvas canvas) {
        strokePaint.setColor(mTimerArcColor);
        Path timerPath = new Path();
        // The arc goes onto the unscaled canvas, so the stroke width is multiplied by scale here
        // instead.
        timerPath.addArc(TIMER_CIRCLE_BORDER, RIGHT_ANGLE, durationAngle);
        strokePaint.setStrokeWidth(TIMER_CIRCLE_WIDTH * scale);
        canvas.drawPath(timerPath, strokePaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (includeAnalogClock) {
            canvas.drawBitmap(clockFace, 0, 0, fillPaint);
            // With no time left and the mode not RESET, only the bare ring is shown.
            if (millisLeft > 0
                    || (TimerActivity.TimerFragment.sTimer.mMode == TimerActivity.TimerFragment.TimerMode.RESET)) {
                drawTimerArc(canvas);
                // save/restore undo the scale so it does not carry over into later drawing on this
                // canvas.
                canvas.save();
                canvas.scale(scale, scale);
                drawScrubber(canvas);
                canvas.restore();
            }
        }
    }
}
