/*
 * Draws a countdown timer as a circular sector whose sweep shrinks with the remaining time, plus a
 * cached face bitmap, a rotating needle, a cached cap bitmap over the pivot and a digital readout.
 * Geometry is laid out in a 640-unit square centred on RADIUS and mapped to the view by scale =
 * size / 640, which the layout listener computes before it rebuilds both bitmaps. setDuration
 * stores the total, and start or resume set finishTime on the elapsedRealtime clock and post
 * updateTimeTask. That task recomputes millisLeft, updateTimer turns it into durationAngle and
 * invalidates, and stop or onStop cancel the loop. start is ignored while duration is 0, so
 * setDuration has to come first.
 */
package com.sonyericsson.organizer.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Animated timer, draws timer circle and small dial which rollouts and set time.
 */
public class AnalogTimer extends View {
    /**
     * Lengths in this block are in the 640-unit design space and become pixels only through the
     * canvas scale applied when they are drawn.
     */
    private static final float DIAL_BASE_HALFWIDTH = 6;
    private static final float DIAL_BASE_POINT_LENGTH = 15;
    private static final float DIAL_BASE_TO_PIVOT_LENGTH = 70;
    private static final int DIAL_CAP_COLOR = 0xFF333333;
    private static final float DIAL_CAP_RADIUS = 25;
    private static final int DIAL_COLOR = 0xFFFF4444;
    private static final float DIAL_LENGTH = 350;
    private static final float DIAL_TOP_HALFWIDTH = 3;
    private static final float DIAL_TOP_POINT_LENGTH = 15;
    private static final int DIGITAL_TIMER_COLOR = 0xFF333333;
    private static final int FACE_COLOR = 0xFFFAFAFA;
    private static final float FACE_SHADOW_WIDTH = 2;
    private static final int FINISH_LINE_COLOR = 0xFF3E3E3E;
    private static final float FINISH_LINE_HALFWIDTH = 2;
    private static final float FINISH_LINE_LENGTH = 15;
    /**
     * 1000 / FPS is integer division, so ticks are reposted every 33 ms.
     */
    private static final int FPS = 30;
    private static final float GRADIENT_PEAK_DELTA = 1f / 200;
    private static final float RADIUS = 320;
    private static final int TIMER_CIRCLE_COLOR = 0xFFCBCBCB;
    private static final float TIMER_CIRCLE_WIDTH = 15;
    private static final float TIMER_FACE_COEFFICIENT = 61.0f / 64;
    /**
     * Each view's own, rewritten on every layout.
     */
    private final RectF TIMER_CIRCLE_BORDER = new RectF();
    /**
     * Radial gradient stops: 61/64 is about 0.953, so the fill stays transparent out to about
     * 0.948 of the radius, ramps to TIMER_CIRCLE_COLOR by 0.953 and stays solid to the edge. The
     * filled sector therefore shows only as an outer ring.
     */
    private static final float[] GRADIENT_PATTERN = new float[] {
        TIMER_FACE_COEFFICIENT - GRADIENT_PEAK_DELTA, TIMER_FACE_COEFFICIENT, 1f
    };
    private static final int[] GRADIENT_COLOR_PATTERN = new int[] {
        0, TIMER_CIRCLE_COLOR, TIMER_CIRCLE_COLOR
    };

    /**
     * Both bitmaps are sized in pixels and rebuilt on each layout; onDraw draws them without a
     * null check, so a layout pass must run before the first draw.
     */
    private Bitmap clockFace;
    private Bitmap dialCap;

    /**
     * Shared by every draw helper; helpers that set a shadow or shader reset it afterwards so the
     * next draw does not inherit it.
     */
    private Paint fillPaint;
    private Paint strokePaint;

    /**
     * Radius of the timer circle gradient
     */
    private float gradientRadius;

    /**
     * Handler posting timer updates to the UI
     */
    private Handler updateHandler;

    /**
     * Angle to specify position of moving part of dial, animated when the timer
     * runs out, or when it is closed and opened
     */
    private float durationAngle = 360f;

    /**
     * Describes how long the time should last
     */
    private long duration = 0;

    /**
     * Absolute time in milliseconds when the timer should stop
     */
    private long finishTime;

    /**
     * Remaining time in ms, clamped to 0 by updateTimer; it feeds the angle, the digital text and
     * the accessibility text.
     */
    private long millisLeft;

    /**
     * Scale factor - the image grows according to the real size of the canvas
     */
    private float scale;

    /**
     * Minimum of the two values - height, width
     */
    private int size;

    /**
     * Tells if the timer should be running (counting down)
     */
    private boolean isRunning = false;

    /**
     * Tells whether the digital time should be shown
     */
    private boolean shouldDrawDigitalTimer = false;

    private boolean includeAnalogClock = true;

    /**
     * Reused by drawDigitalTimer for text measurement so no Rect is allocated per frame.
     */
    private Rect mBounds = new Rect();

    /**
     * Pixel size read from a dimension resource; in analog mode it is applied under canvas.scale,
     * so the text is scaled along with the drawing.
     */
    private float mDigitalTimeLabelSize;

    private OnLayoutChangeListener onLayoutChangedListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            checkIncludeAnalogClock(getContext());
            // Runs only once the view has real bounds. Example: a 480 x 600 view gives size 480,
            // gradientRadius 240 and scale 0.75, and the sector oval spans 0..480 in pixels.
            if (left != 0 || right != 0 || top != 0 || bottom != 0 || getWidth() > 0
                    || getHeight() > 0) {
                size = Math.min(getWidth(), getHeight());
                gradientRadius = size / 2.0f;
                scale = size / 640.0f;
                TIMER_CIRCLE_BORDER.set(0, 0, size, size);
                // The software layer is switched on while both bitmaps are built, then switched
                // back off.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                createClockFaceBitmap();
                createDialCapBitmap();
                setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    };

    /**
     * Runnable task used to update time shown in UI.
     */
    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Deriving the remaining time from the fixed finish time, rather than subtracting a
            // tick each run, keeps late handler runs from building up drift.
            millisLeft = finishTime - SystemClock.elapsedRealtime();
            updateTimer();
            // updateTimer clears isRunning once the time reaches 0, which ends this repost loop.
            if (isRunning) {
                updateHandler.postDelayed(updateTimeTask, 1000 / FPS);
            }
        }
    };

    public AnalogTimer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDigitalTimeLabelSize = context.getResources().getDimension(R.dimen.clock_digital_text_size);

        updateHandler = new Handler();
        initPaint();

        addOnLayoutChangeListener(onLayoutChangedListener);
    }

    /**
     * Create clock face
     */
    private void createClockFaceBitmap() {
        // The bitmap is a pixel square; the canvas scale makes the 640-unit drawing fill it
        // exactly.
        int minSize = Math.min(getHeight(), getWidth());
        clockFace = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clockFace);
        canvas.scale(scale, scale);
        drawClockFace(canvas);
    }

    private void createDialCapBitmap() {
        int minSize = Math.min(getHeight(), getWidth());
        dialCap = Bitmap.createBitmap(minSize, minSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dialCap);
        canvas.scale(scale, scale);
        drawDialCap(canvas);
    }

    /**
     * Draw the shadow of the clock face and the finish line
     * @param canvas on which are setted values drawn
     */
    private void drawClockFace(Canvas canvas) {
        // A hairline stroke in a fully transparent colour at radius 306 leaves only its shadow
        // visible, giving a soft rim around the face; the shadow is then cleared on the shared
        // paint.
        strokePaint.setShadowLayer(FACE_SHADOW_WIDTH, 0, 0, 0x99000000);
        strokePaint.setStrokeWidth(0);
        strokePaint.setColor(0x00000000);
        canvas.drawCircle(RADIUS, RADIUS, 306f, strokePaint);
        strokePaint.setShadowLayer(0, 0, 0, 0x99000000);

        fillPaint.setColor(FINISH_LINE_COLOR);
        canvas.drawPath(getFinishLine(), fillPaint);
    }

    /**
     * Draw dials which spins(together with timer circle) and counts the seconds
     * @param canvas on which are setted values drawn
     */
    private void drawDial(Canvas canvas) {
        // Rotation by durationAngle about the design centre: a full 360 points the needle up, 180
        // points it down.
        Matrix matrix = new Matrix();
        // Rotate around centre
        matrix.setRotate(durationAngle, RADIUS, RADIUS);

        // The needle is built pointing up, from y 40 above the centre to y 390 below it in design
        // units. Its two small arcs round the tip (width 6) and the base (width 12), and the two
        // lines close the tapered body.
        Path path = getDial();
        // Rotate it here !
        path.transform(matrix);
        fillPaint.setColor(DIAL_COLOR);
        canvas.drawPath(path, fillPaint);
    }

    /**
     * The cap is a radius-25 circle at the pivot with a drop shadow 5.4 units down, outlined by a
     * stroke that shades from grey at the top to black at the bottom; the shadow and shader are
     * reset because both paints are shared.
     */
    private void drawDialCap(Canvas canvas) {
        // Draw cap of the clock face
        fillPaint.setShadowLayer(1.5f, 0, 5.4f, 0x33000000);
        fillPaint.setColor(DIAL_CAP_COLOR);
        canvas.drawCircle(RADIUS, RADIUS, DIAL_CAP_RADIUS, fillPaint);
        fillPaint.setShadowLayer(0, 0, 0, 0x33000000);
        strokePaint.setShader(new LinearGradient(RADIUS, RADIUS - DIAL_CAP_RADIUS, RADIUS, RADIUS
                + DIAL_CAP_RADIUS, 0xFF888888, 0xFF000000, Shader.TileMode.CLAMP));
        strokePaint.setStrokeWidth(FACE_SHADOW_WIDTH);
        canvas.drawCircle(RADIUS, RADIUS, DIAL_CAP_RADIUS, strokePaint);
        strokePaint.setShader(null);
    }

    /**
     * Draw digital timer showing remaining time in 00:00:00 format
     * @param canvas on which are setted values drawn
     */
    private void drawDigitalTimer(Canvas canvas) {
        // Seconds are ceiled so the display reads 0:00 only at exactly zero. Example: 3 599 500 ms
        // gives 0 h, 59 min and 60 s; both carries below then make it 1:00:00.
        int hours = (int) Math.floor(millisLeft / (1000 * 60 * 60.0));
        int minutes = (int) Math.floor(millisLeft / (1000 * 60.0)) - hours * 60;
        int seconds = (int) (Math.ceil(millisLeft / 1000.0) - ((int) Math.floor(millisLeft
                / (1000 * 60.0))) * 60);

        if (seconds == 60) {
            seconds = 0;
            minutes += 1;
        }

        if (minutes == 60) {
            minutes = 0;
            hours += 1;
        }

        // Without hours the text is M:SS, for example 5:09; with hours the minutes are
        // zero-padded, as in 1:05:09.
        String hoursString = hours == 0 ? "" : hours + ":";
        String minutesString = hoursString + (hours > 0 && minutes < 10 ? "0" : "") + minutes
                + ":";
        String secondsString = (seconds < 10 ? "0" : "") + seconds;
        String digitalTimer = minutesString + secondsString;

        fillPaint.setColor(DIGITAL_TIMER_COLOR);
        fillPaint.setTextSize(mDigitalTimeLabelSize);
        fillPaint.setTextAlign(Paint.Align.CENTER);

        if (includeAnalogClock) {
            // In analog mode the canvas is already scaled, so y 480 places the text 160 design
            // units below the centre. Otherwise the canvas is unscaled, and adding half the
            // measured text height centres it vertically around the baseline.
            canvas.drawText(digitalTimer, RADIUS, 480, fillPaint);
        } else {
            fillPaint.getTextBounds(digitalTimer, 0, digitalTimer.length(), mBounds);
            canvas.drawText(digitalTimer, canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f + mBounds.height() / 2.0f,
                    fillPaint);
        }
    }

    /**
     * Draw timer area in timer circle
     * @param canvas on which are setted values drawn
     */
    private void drawTimerCircle(Canvas canvas) {
        fillPaint.setColor(TIMER_CIRCLE_COLOR);
        // The gradient is centred at size / 2 in pixels, because this is drawn before onDraw
        // applies the design scale.
        fillPaint.setShader(new RadialGradient(gradientRadius, gradientRadius, gradientRadius,
                GRADIENT_COLOR_PATTERN, GRADIENT_PATTERN, Shader.TileMode.CLAMP));
        // The sector starts at 12 o'clock and sweeps clockwise by durationAngle; useCenter makes
        // it a pie, which the gradient shows only as a ring.
        canvas.drawArc(TIMER_CIRCLE_BORDER, -90, durationAngle, true, fillPaint);
        fillPaint.setShader(null);
    }

    private Path getDial() {
        Path path = new Path();
        path.addArc(new RectF(RADIUS - DIAL_TOP_HALFWIDTH, RADIUS - DIAL_LENGTH
                + DIAL_BASE_TO_PIVOT_LENGTH, RADIUS
                + DIAL_TOP_HALFWIDTH,
                RADIUS - DIAL_LENGTH + DIAL_BASE_TO_PIVOT_LENGTH + DIAL_TOP_POINT_LENGTH), 0, -180);
        path.addArc(new RectF(RADIUS - DIAL_BASE_HALFWIDTH,
                RADIUS + DIAL_BASE_TO_PIVOT_LENGTH - DIAL_BASE_POINT_LENGTH,
                RADIUS + DIAL_BASE_HALFWIDTH,
                RADIUS + DIAL_BASE_TO_PIVOT_LENGTH), 0, 180);
        path.lineTo(RADIUS - DIAL_TOP_HALFWIDTH, RADIUS - DIAL_LENGTH
                + DIAL_BASE_TO_PIVOT_LENGTH + DIAL_TOP_POINT_LENGTH / 2f);
        path.lineTo(RADIUS + DIAL_TOP_HALFWIDTH, RADIUS - DIAL_LENGTH
                + DIAL_BASE_TO_PIVOT_LENGTH + DIAL_TOP_POINT_LENGTH / 2f);
        return path;
    }

    /**
     * Create the finish line
     * @return Path of finish line
     */
    private Path getFinishLine() {
        Path path = new Path();
        // top is 30, so the mark runs from y 15 down to a rounded bottom edge at y 30 at 12
        // o'clock, just inside the radius-306 rim that ends at y 14.
        float top = FINISH_LINE_LENGTH + FINISH_LINE_LENGTH;
        path.addArc(new RectF(RADIUS - FINISH_LINE_HALFWIDTH, top - FINISH_LINE_LENGTH / 3f,
                RADIUS + FINISH_LINE_HALFWIDTH, top), 0,
                180);
        path.lineTo(RADIUS - FINISH_LINE_HALFWIDTH, FINISH_LINE_LENGTH);
        path.lineTo(RADIUS + FINISH_LINE_HALFWIDTH, FINISH_LINE_LENGTH);
        return path;
    }

    /**
     * Init used objects.
     */
    private void initPaint() {
        strokePaint = new Paint();
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Sets timer progress according to time remaining.
     */
    private void updateTimer() {
        // Reaching zero also clears isRunning, which stops updateTimeTask from reposting.
        if (millisLeft <= 0) {
            millisLeft = 0;
            isRunning = false;
        }
        // Forcing duration to at least 1 avoids dividing by zero. Example: duration 60 000 and
        // millisLeft 15 000 give a 90 degree sweep.
        if (duration <= 0) {
            duration = 1;
        }
        durationAngle = (float) millisLeft / duration * 360f;

        invalidate();
    }

    protected void checkIncludeAnalogClock(Context context){
        // Analog parts are drawn only when this check returns false; otherwise onDraw shows just
        // the digital text.
        includeAnalogClock = !Utils.isInMultiWindowLandscape(Utils.getActivity(context));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Order matters: the sector goes first, then the pixel-space face bitmap, then the scaled
        // text and needle, and finally the cap bitmap so it covers the needle's pivot.
        if (includeAnalogClock) {
            drawTimerCircle(canvas);
            canvas.drawBitmap(clockFace, 0, 0, fillPaint);
            canvas.save();
            canvas.scale(scale, scale);
            if (shouldDrawDigitalTimer) {
                drawDigitalTimer(canvas);
            }
            drawDial(canvas);
            canvas.restore();
            canvas.drawBitmap(dialCap, 0, 0, fillPaint);
        } else {
            drawDigitalTimer(canvas);
        }
    }

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        StringBuffer sb = new StringBuffer();
        // Seconds are ceiled and carried as on screen, so 59 500 ms speaks 1 minute.
        int[] units = Utils.hoursMinutesSeconds(millisLeft, TimeUnit.MILLISECONDS, true);
        int hours = units[0];
        int minutes = units[1];
        int seconds = units[2];
        // The singular resources take no count argument. Separators add leading and doubled spaces
        // to the text.
        if (hours > 0) {
            if (hours == 1) {
                sb.append(" ").append(getResources().getString(R.string.hour));
            } else if (hours > 1) {
                sb.append(" ").append(getResources().getString(R.string.hours, hours));
            }
            sb.append(" ");
        }
        if (minutes > 0) {
            if (minutes == 1) {
                sb.append(" ").append(getResources().getString(R.string.minute));
            } else if (minutes > 1) {
                sb.append(" ").append(getResources().getString(R.string.minutes, minutes));
            }
            sb.append(" ");
        }

        if (seconds > 0) {
            sb.append(" ").append(getResources().getString(R.string.seconds, seconds));
        } else if (hours == 0 && minutes == 0 && seconds == 0) {
            sb.append(getResources().getString(R.string.accessibility_timer_not_set));
        } else {
            sb.append(getResources().getString(R.string.seconds, 0));
        }
        // The text is stored as the content description; nothing is added to the event here and
        // super is not called.
        setContentDescription(sb.toString());
    }

    /**
     * Unlike stop, this leaves isRunning as it is and only cancels pending ticks.
     */
    public void onStop() {
        updateHandler.removeCallbacks(updateTimeTask);
    }

    /**
     * The fields keep the recycled bitmaps until the next layout replaces them.
     */
    public void recycle() {
        if (clockFace != null) {
            clockFace.recycle();
        }
        if (dialCap != null) {
            dialCap.recycle();
        }
    }

    public void reset() {
        stop();
        // A zero duration makes start a no-op until setDuration runs again; millisLeft is left
        // unchanged.
        durationAngle = 360;
        duration = 0;
        shouldDrawDigitalTimer = false;
        invalidate();
    }

    /**
     * Resumes the timer with the given remaining time and duration.
     */
    public void resume(long timeLeft, long duration, boolean isRunning) {
        this.duration = duration;
        this.isRunning = isRunning;
        // The finish time is taken from now, so timeLeft must be measured at the moment of the
        // call.
        finishTime = SystemClock.elapsedRealtime() + timeLeft;
        shouldDrawDigitalTimer = true;
        if (isRunning) {
            updateHandler.post(updateTimeTask);
        } else {
            // When paused, the remaining time is set directly and drawn once, with no tick loop.
            millisLeft = timeLeft;
            updateTimer();
        }
    }

    /**
     * Recalculate timer duration and specify it in appropriate angle
     * @param timerTime Input duration
     */
    public void setDuration(long timerTime) {
        duration = timerTime;
        // durationAngle is not recalculated here, so the sector keeps its current sweep (360 after
        // reset) until the next updateTimer.
        millisLeft = duration;
        shouldDrawDigitalTimer = true;
        invalidate();
    }

    /**
     * Sets the time when timer should end.
     * @param endTime should be count as SystemClock.elapsedRealtime() + miliseconds
     */
    public void start(long endTime) {
        // A duration of 0, either after reset or before setDuration, makes start return silently
        // with nothing posted.
        if (duration == 0) {
            return;
        }
        // endTime is on the elapsedRealtime clock, for example elapsedRealtime() + 60 000 for one
        // minute.
        finishTime = endTime;
        isRunning = true;
        shouldDrawDigitalTimer = true;
        updateHandler.post(updateTimeTask);
    }

    /**
     * Method stops timer.
     */
    public void stop() {
        // millisLeft and durationAngle are kept, so the view keeps showing the paused state.
        updateHandler.removeCallbacks(updateTimeTask);
        isRunning = false;
    }
}
