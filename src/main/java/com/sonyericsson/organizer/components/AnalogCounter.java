package com.sonyericsson.organizer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.timer.TimerActivity;
import com.sonyericsson.organizer.timer.TimerSubscriber;
import com.sonyericsson.organizer.utils.Utils;

/**
 * Abstract base class containing common elements for analog timer and analog stopwatch.
 */
public abstract class AnalogCounter extends View implements TimerSubscriber {
    /**
     * Refresh rate on countdown
     */
    public static final int FPS = 30;

    /**
     * Radius of circle on which is drawing clock
     */
    protected static final float RADIUS = 232f;

    /**
     * Canvas arc angles run clockwise from three o'clock, so -90 degrees starts an arc at twelve
     * o'clock.
     */
    protected static final float RIGHT_ANGLE = -90f;

    protected static final float SCRUBBER_WIDTH = 26f;

    /**
     * Width of circle(timer) accordingly
     */
    protected static final float TIMER_CIRCLE_WIDTH = 12f;

    /**
     * Angle step used to derive the color counter
     */
    protected static final double TIME_LINE_ANGLE = 1.2;

    /**
     * Oval in which the timer is drawn.
     */
    protected static final RectF TIMER_CIRCLE_BORDER = new RectF();

    /**
     * Bitmap which is behind selected color to improve performance
     */
    protected Bitmap clockFace;

    /**
     * Bitmap with clock face in gray colored dial.
     */
    protected Bitmap clockGrayFace;

    /**
     * Bitmap with clock example in white colored dial - for dark background.
     */
    protected Bitmap clockWhiteFace;

    /**
     * The paint used to draw filled stuff.
     */
    protected Paint fillPaint;

    /**
     * Angle in which timer animation is mid transition
     */
    protected float durationAngle = 360f;

    /**
     * Scale factor - the image grows according to the real size of the canvas.
     */
    protected float scale;

    /**
     * The paint used to draw strokes.
     */
    protected Paint strokePaint;

    /**
     * Handler used to post time updates to the UI.
     */
    private Handler updateHandler;

    /**
     * Time representation
     */
    protected long millisLeft;

    /**
     * Minimum of the two values - width, height
     */
    protected int size;

    /**
     * Used to choose color in pre-prepared bitmap
     */
    protected int colorCounter = -1;

    protected boolean includeAnalogClock = true;

    /**
     * Runnable task used to update time shown in UI.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    public AnalogCounter(Context context, AttributeSet attrs) {
        super(context, attrs);

        updateHandler = new Handler();

        initPaints();
        initColors(context);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
                checkIncludeAnalogClock(getContext());
                // Layout changes also arrive before the view has any size. Sizes and bitmaps are
                // only rebuilt once there are non-zero bounds or a non-zero width or height.
                if (left != 0 || right != 0 || top != 0 || bottom != 0 || getWidth() > 0
                        || getHeight() > 0) {
                    size = Math.min(getWidth(), getHeight());
                    // Drawing uses a 464-unit design space (twice RADIUS). For example, a 928 px
                    // view gives a scale of 2.0.
                    scale = size / 464.0f;
                    // At scale 1 the oval spans 26 to 438 on both axes. TIMER_CIRCLE_BORDER is
                    // static, so every instance shares it and the last layout wins.
                    float timerDiameter = scale * 2 * 219;
                    float timerOffset = scale * 26;
                    TIMER_CIRCLE_BORDER.set(timerOffset, timerOffset, timerDiameter, timerDiameter);
                    // The face bitmap is built with the view on a software layer. The layer type
                    // is set back to none afterwards.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    createClockFaceBitmap();
                    setLayerType(View.LAYER_TYPE_NONE, null);
                }
            }
        });
        // Child views are hidden from accessibility; this view speaks through
        // getContentDescription().
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    private void initPaints() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }

    /**
     * Updates the timer progress according to the time remaining.
     */
    private void updateTimer() {
        if (millisLeft <= 0) {
            millisLeft = 0;
        }
        // The duration comes from the shared static timer. Zero or a negative value becomes 1 so
        // the division below cannot divide by zero.
        long duration = TimerActivity.TimerFragment.sTimer.totalMillis();
        if (duration <= 0) {
            duration = 1;
        }
        // This uses the angle from the previous update, so colorCounter trails durationAngle by
        // one update. A full circle gives 360 / 1.2 = 300.
        colorCounter = (int) (durationAngle / TIME_LINE_ANGLE);

        // For example, 30 000 ms left of 60 000 ms gives 180 degrees.
        durationAngle = (float) millisLeft / duration * 360f;

        invalidate();
    }

    protected void checkIncludeAnalogClock(Context context){
        includeAnalogClock = !Utils.isInMultiWindowMode(Utils.getActivity(context));
    }

    abstract void createClockFaceBitmap();

    abstract void drawClockFace(Canvas canvas);

    abstract void drawTimerArc(Canvas canvas);

    @Override
    public CharSequence getContentDescription() {
        StringBuilder sb = new StringBuilder();
        // Parts are floored, so a partial second rounds down. For example, 3 725 000 ms becomes 1
        // hour, 2 minutes, 5 seconds.
        int hours = (int) Math.floor(millisLeft / (1000 * 60 * 60.0));
        int minutes = (int) Math.floor(millisLeft / (1000 * 60.0)) - hours * 60;
        int seconds = (int) (Math.floor(millisLeft / 1000.0) - ((int) Math.floor(millisLeft
                / (1000 * 60.0))) * 60);
        if (hours > 0) {
            if (hours == 1) {
                sb.append(" ").append(getResources().getString(R.string.hour));
            } else if (hours > 1) {
                sb.append(" ").append(getResources().getString(R.string.hours,
                        Integer.toString(hours)));
            }
            sb.append(" ");
        }
        if (minutes > 0) {
            if (minutes == 1) {
                sb.append(" ").append(getResources().getString(R.string.minute));
            } else if (minutes > 1) {
                sb.append(" ").append(getResources().getString(R.string.minutes,
                        Integer.toString(minutes)));
            }
            sb.append(" ");
        }

        if (seconds > 0) {
            sb.append(" ").append(getResources().getString(R.string.seconds,
                    Integer.toString(seconds)));
        } else if (hours == 0 && minutes == 0 && seconds == 0) {
            sb.append(getResources().getString(R.string.accessibility_timer_not_set));
        } else {
            sb.append(getResources().getString(R.string.seconds, Integer.toString(0)));
        }
        return sb.toString();
    }

    abstract void initColors(Context context);

    /**
     * Method removes updateTimeTask from updateHandler.
     */
    public void onStop(){
        // This only cancels a pending update and does not redraw.
        updateHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * Method pauses timer to given time.
     * @param countdown time left in milliseconds
     */
    public void pause(long countdown){
        millisLeft = countdown;
        // Unlike updateTime(), this runs updateTimer() directly on the calling thread.
        updateTimer();
    }

    /**
     * Method destroys clock face bitmap.
     */
    public void recycle() {
        if (clockFace != null) {
            clockFace.recycle();
        }
    }

    public void reset() {
        stop();
        // Restores the full circle; millisLeft keeps its value.
        durationAngle = 360f;
        invalidate();
    }

    /**
     * Method stops timer.
     */
    public void stop(){
        updateHandler.removeCallbacks(updateTimeTask);
        invalidate();
    }

    @Override
    public void updateTime(boolean expired, long timeLeft) {
        millisLeft = timeLeft;
        // The handler was created on the constructing thread, so updateTimer() runs there whatever
        // thread calls this.
        updateHandler.post(updateTimeTask);
    }


}
