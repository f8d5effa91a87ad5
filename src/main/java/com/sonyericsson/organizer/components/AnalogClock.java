package com.sonyericsson.organizer.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.sonyericsson.organizer.worldclock.DateTimeUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A base class for analog clock look alike component.
 * It handles all graphics routines and drawing in a resolution independent way.
 */
public class AnalogClock extends View {
    /**
     * Centre of the 636-unit design square that all face and hand geometry uses; the layout
     * listener maps 636 units onto the smaller side of the view.
     */
    private static final float baseRadius = 318f;

    /**
     * Same centre as baseRadius, used as the rotation pivot for every hand and as the centre of
     * the dial cap.
     */
    protected static final float radius = 318f;

    /**
     * The update period is the integer 1000 / 30 = 33 ms, roughly 30 frames per second.
     */
    protected static final int fps = 30;

    /**
     * Width of the clock face frame shadow, in pixels.
     */
    private static final float frameShadowWidth = 4f;

    /**
     * Width of the rest of the frame, in pixels.
     */
    private static final float restOfFrame = 4f;

    /**
     * Frame background color.
     */
    private static final int frameColorBg = 0xFF7D7D7D;

    /**
     * Frame color.
     */
    private static final int frameColor = 0xFFF2F2F2;

    /**
     * Frame highlight color. Partially translucent white.
     */
    private static final int frameHighlightColor = 0x5FFFFFFF;

    /**
     * Frame highlight width.
     */
    private static final float highlightOutside = 2.5f;

    // For the drawing of the clock face
    private static final float hourLineLength = 46f;

    private static final float hourLineWidth = 5f;

    private static final int timeLineColor = 0xFF3E3E3E;

    private static final float minuteLineLength = 21f;

    private static final float minuteLineBaseMargin = 12.5f;

    private static final float minuteLineWidth = 2f;

    // For the drawing of the dial
    private static final float hourDialLength = 175f;

    private static final float hourDialBaseHalfWidth = 15f;

    private static final float hourDialTopHalfWidth = 8f;

    private static final float minuteDialLength = 250f;

    private static final float minuteDialBaseHalfWidth = 10f;

    private static final float minuteDialTopHalfWidth = 5f;

    private static final float secondDialLength = 250f;

    private static final float secondDialHalfWidth = 2f;

    private static final float dialCapRadius = 25f;

    private static final int mainDialColor = 0xFF333333;

    private static final int secondDialColor = 0xFFFB4449;

    protected float hour;

    protected float minute;

    protected float second;

    // Offset needed to perform second tick animation only when clock is running.
    protected float secondAnimationOffset;

    private boolean drawClockFace = true;

    /**
     * 12 segments of four floats each (x0, y0, x1, y1), the layout Canvas.drawLines expects.
     */
    private float[] hourLines;

    /**
     * 60 segments of four floats each, one per minute mark.
     */
    private float[] minuteLines;

    private Paint strokePaint = new Paint();

    protected Paint fillPaint = new Paint();

    // Bitmaps to draw on.
    protected Bitmap clockFace;

    protected Bitmap dialCap;

    protected float scale;

    // Handler to update the second hand smoothly.
    protected Handler updateHandler = new Handler();

    /**
     * Initializes clock object and starts Handler to update component.
     * @param context The component context.
     * @param attrSet The attribute set.
     */
    public AnalogClock(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        initPaint();
        initMinuteLines();
        initHourLines();
        // The clock face and dial cap bitmaps are only created in this listener, so onDraw needs
        // at least one layout pass before it can draw.
        addOnLayoutChangeListener(onLayoutChangedListener);
        // Fills hour, minute and second before the first frame, even if onResume never runs.
        updateTime();
    }

    /**
     * Start smooth second hand update when resumed.
     */
    public void onResume() {
        // Each call posts another self-reposting task; onPause removes all pending posts of it at
        // once.
        updateHandler.post(updateTimeTask);
    }

    /**
     * Stop smooth second hand update and remove Runnable when paused.
     */
    public void onPause() {
        updateHandler.removeCallbacks(updateTimeTask);
        // A paused clock shows the second hand on a whole second rather than partway through a
        // tick.
        secondAnimationOffset = 0;
    }

    /**
     * Clean up component and its resources.
     */
    public void recycle() {
        if (clockFace != null) {
            clockFace.recycle();
            clockFace = null;
        }
        if (dialCap != null) {
            dialCap.recycle();
            dialCap = null;
        }
    }

    /**
     * Main and only drawing method for the component.
     * Draw different layers on canvas to show clock.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (drawClockFace) {
            // This bitmap is already rendered at pixel size, so it is drawn before the canvas is
            // scaled.
            canvas.drawBitmap(clockFace, 0, 0, fillPaint);
        }
        // Prepare to draw - everything should be drawn on 636px scale.
        canvas.scale(scale, scale);
        // Hands are drawn hour, minute, second, so the second hand ends up on top.
        drawHourDial(canvas);
        drawMinuteDial(canvas);
        drawSecondDial(canvas);

        // Restore the original scale and draw dial cap over dials.
        float antiscale = 1 / scale;
        // The dial cap bitmap is also at pixel size, so the 636-unit scale is undone first; the
        // cap goes last to cover where the hands meet.
        canvas.scale(antiscale, antiscale);
        canvas.drawBitmap(dialCap, 0, 0, fillPaint);
        // The view's context must be an Activity; any other context makes this cast throw.
        final Activity owningActivity = (Activity) getContext();
        owningActivity.reportFullyDrawn();
    }

    /**
     * Set if clock face should be drawn or not (handle by the class instead).
     * @param drawClockFace If {@code true} draw clock face else don't.
     */
    public void shouldDrawClockFace(boolean drawClockFace) {
        this.drawClockFace = drawClockFace;
    }

    /**
     * Initialize all main painter objects.
     */
    private void initPaint() {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Calculates and set necessary coordinates to draw all hour lines on the clock face.
     */
    private void initHourLines() {
        hourLines = new float[48];
        double dx = Math.PI / 6; // 30 degrees
        double a = 0;
        // Outer ends sit 314 units from the centre, 4 units inside the 318 edge; inner ends sit at
        // 314 - 46 = 268.
        float len = 314f;
        float len1 = len - hourLineLength;

        for (int i = 0; i < hourLines.length; i += 4) {
            // Angle 0 gives (318, 632), the bottom of the face; twelve 30-degree steps cover the
            // full circle.
            hourLines[i + 0] = (float) (baseRadius - len * Math.sin(a));
            hourLines[i + 1] = (float) (baseRadius + len * Math.cos(a));
            hourLines[i + 2] = (float) (baseRadius - len1 * Math.sin(a));
            hourLines[i + 3] = (float) (baseRadius + len1 * Math.cos(a));
            a += dx;
        }
    }

    /**
     * Calculates and set necessary coordinates to draw all minute lines on the clock face.
     */
    private void initMinuteLines() {
        minuteLines = new float[240];
        double dx = Math.PI / 30; // 6 degrees
        double a = 0;
        float len = 314f;
        // Minute marks run from 314 in to 293 units from the centre; the hour marks drawn later
        // cover every fifth one.
        float len1 = len - minuteLineLength;
        for (int i = 0; i < minuteLines.length; i += 4) {
            minuteLines[i + 0] = (float) (baseRadius - len * Math.sin(a));
            minuteLines[i + 1] = (float) (baseRadius + len * Math.cos(a));
            minuteLines[i + 2] = (float) (baseRadius - len1 * Math.sin(a));
            minuteLines[i + 3] = (float) (baseRadius + len1 * Math.cos(a));
            a += dx;
        }
    }

    /**
     * Creates a bitmap for clock face.
     */
    private void createClockFaceBitmap() {
        // Find the smaller dimension of view and create square bitmap
        int mainLength = Math.min(getHeight(), getWidth());
        // Square of the smaller view side; with scale = side / 636 the 636-unit face fills it
        // exactly.
        clockFace = Bitmap.createBitmap(mainLength, mainLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clockFace);
        canvas.scale(scale, scale);
        // Make background of the clock face fully transparent.
        canvas.drawColor(Color.TRANSPARENT);
        drawClockFace(canvas);
    }

    /**
     * Creates and draws a dial cap into bitmap
     */
    private void createDialCapBitmap() {
        int mainLength = Math.min(getHeight(), getWidth());
        dialCap = Bitmap.createBitmap(mainLength, mainLength, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dialCap);
        canvas.scale(scale, scale);
        canvas.drawColor(Color.TRANSPARENT);
        drawDialCap(canvas);
    }

    /**
     * Return an Path object representing smallest dial on clock face.
     * @return Path hour dial.
     */
    private Path getHourDial() {
        Path p = new Path();
        // Rounded tip is the top half of a 16-unit-wide circle whose top is 175 units above the
        // centre, so the unrotated hand points to 12.
        p.addArc(new RectF(310, 318 - 175, 326, 318 - 175 + 15), 0, -180);
        // The base is 30 units wide at the centre (half-width 15) and tapers to half-width 8 at
        // the tip; filling closes the path back to the arc.
        p.lineTo(303, 318);
        p.lineTo(333, 318);
        p.lineTo(326, 318 - 175 + 7.5f);
        return p;
    }

    /**
     * Return an Path object representing medium sized dial on clock face.
     * @return Path minute dial.
     */
    private Path getMinuteDial() {
        Path p = new Path();
        // Same shape as the hour hand, with the tip 250 units above the centre and half-widths of
        // 5 at the tip and 10 at the base.
        p.addArc(new RectF(313, 318 - 250, 323, 318 - 250 + 10), 0, -180);
        p.lineTo(308, 318);
        p.lineTo(328, 318);
        p.lineTo(323, 318 - 250 + 5);
        return p;
    }

    /**
     * Return an Path object representing the thin second dial on clock face.
     * @return Path second dial.
     */
    private Path getSecondDial() {
        float w = secondDialHalfWidth;
        Path p = new Path();
        // Constant half-width of 2 from tip to centre, with no taper.
        p.addArc(new RectF(318 - w, 318 - 250, 318 + w, 318 - 250 + 5), 0, -180);
        p.lineTo(318 - w, 318);
        p.lineTo(318 + w, 318);
        return p;
    }

    /**
     * Draws the clock face static elements.
     * @param canvas The clock canvas.
     */
    private void drawClockFace(Canvas canvas) {
        fillPaint.setStrokeWidth(7f);
        fillPaint.setColor(frameColorBg);
        fillPaint.setColor(frameColor);
        fillPaint.setMaskFilter(new BlurMaskFilter(7f, BlurMaskFilter.Blur.INNER));
        // Leaves fillPaint without a mask filter or shader, because the later hand, cap and text
        // drawing shares this paint.
        fillPaint.setMaskFilter(null);
        fillPaint.setShader(null);

        strokePaint.setColor(timeLineColor);
        strokePaint.setStrokeWidth(minuteLineWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        // Minute marks go first, so the wider hour marks at the shared positions are drawn over
        // them.
        canvas.drawLines(minuteLines, strokePaint);
        strokePaint.setStrokeWidth(hourLineWidth);
        canvas.drawLines(hourLines, strokePaint);
        strokePaint.setColor(frameHighlightColor);
        strokePaint.setStrokeWidth(highlightOutside);
        strokePaint.setColor(0xFFFFFFFF);

        strokePaint.setStrokeWidth(restOfFrame);
    }

    /**
     * Draw the hour dial on clock face.
     */
    private void drawHourDial(Canvas canvas) {
        // The current hour positions the hour dial.
        Matrix m = new Matrix();
        // 30 degrees per hour around the centre; hour carries the minute fraction, so 3:30 gives
        // 3.5 * 30 = 105 degrees.
        m.setRotate(hour * 30, radius, radius);
        Path dial = getHourDial();
        dial.transform(m);

        // Draw the hour dial and a stroke around it.
        fillPaint.setColor(mainDialColor);
        canvas.drawPath(dial, fillPaint);
        strokePaint.setStrokeWidth(0.3f);
        strokePaint.setColor(Color.GRAY);
        canvas.drawPath(dial, strokePaint);
    }

    /**
     * Draw the minute dial on clock face.
     */
    private void drawMinuteDial(Canvas canvas) {
        // The current minute positions the minute dial.
        Matrix m = new Matrix();
        // 6 degrees per minute; 15.5 minutes gives 93 degrees.
        m.setRotate(minute * 6.0f, radius, radius);
        Path dial = getMinuteDial();
        dial.transform(m);

        // Draw the minute dial and a stroke around it.
        fillPaint.setColor(mainDialColor);
        canvas.drawPath(dial, fillPaint);
        strokePaint.setStrokeWidth(0.3f);
        strokePaint.setColor(Color.GRAY);
        canvas.drawPath(dial, strokePaint);
    }

    /**
     * Draw the second dial on clock face.
     */
    protected void drawSecondDial(Canvas canvas) {
        // Set rotation matrix to position the dial in the second.
        Matrix m = new Matrix();
        // During a tick the offset pushes the hand toward, and briefly past, the next second mark.
        m.setRotate((second + secondAnimationOffset) * 6.0f, radius, radius);
        Path dial = getSecondDial();
        dial.transform(m);

        // Draw the second dial but don't draw a stroke around it.
        fillPaint.setColor(secondDialColor);
        fillPaint.setStrokeWidth(restOfFrame);
        canvas.drawPath(dial, fillPaint);
    }

    /**
     * Draws a metallic dial cap over the dials center point.
     */
    private void drawDialCap(Canvas canvas) {
        // Shadow 5.4 units below the cap in 20% black (alpha 0x33).
        fillPaint.setShadowLayer(1.5f, 0, 5.4f, 0x33000000);
        fillPaint.setColor(mainDialColor);
        canvas.drawCircle(radius, radius, dialCapRadius, fillPaint);
        // A zero radius removes the shadow, so later fills with this shared paint cast none.
        fillPaint.setShadowLayer(0, 0, 0, 0x33000000);

        // Vertical gradient across the cap's 50-unit diameter, gray at the top to black at the
        // bottom.
        strokePaint.setShader(new LinearGradient(radius, radius - dialCapRadius, radius,
                radius + dialCapRadius, Color.GRAY, Color.BLACK, Shader.TileMode.CLAMP));
        strokePaint.setStrokeWidth(2.0f);
        canvas.drawCircle(radius, radius, dialCapRadius, strokePaint);
        // Clears the shader so the gray hand outlines drawn later with strokePaint stay plain.
        strokePaint.setShader(null);
    }

    /**
     * Update the time shown in clock.
     * @return {@code true} if the second tick offset changed, {@code false} otherwise.
     */
    private boolean updateTime() {
        // Get second, minute and hour from the clock
        Time time = new Time();
        time.set(System.currentTimeMillis());
        // 12-hour dial with the minute fraction added, e.g. 15:30 gives 3 + 0.5 = 3.5.
        hour = (time.hour % 12) + time.minute / 60.0f;
        minute = time.minute + time.second / 60.0f;
        second = time.second;

        float temp = secondAnimationOffset;
        secondAnimationOffset = secondTickAnimation();
        // A repaint is requested only when the tick offset changes. The offset stays 0 from 0 to
        // 849 ms of each second, so the view repaints during the tick and on the first frame after
        // it, and the hour and minute hands move only then.
        return Math.abs(secondAnimationOffset - temp) != 0;
    }

    /**
     * Returns the offset that creates the illusion of the second hand ticking smoothly.
     * @return An offset which adds on to the current second.
     */
    private float secondTickAnimation() {
        // Worked values: 875 ms gives 0.3, 900 ms gives 0.6, 950 ms gives 1.2 and 999 ms about
        // 1.004; at the next whole second the offset returns to 0 while second has gone up by one.
        long ms = System.currentTimeMillis() % 1000;

        if (ms < 850) {
            return 0.0f;
        }

        if (ms < 950) {
            // acceleration
            return (ms - 850) * 1.2f / 100.0f;
        }

        // deceleration.
        return 1.2f - 0.2f * (ms - 950) / 50.0f;
    }

    private Runnable updateTimeTask = new Runnable() {
        // Get time and update view at regular intervals.
        @Override
        public void run() {
            // Reposts every 33 ms until onPause removes it, whether or not a repaint was needed.
            if (updateTime()) {
                // Invalidate the view to update time.
                invalidate();
            }

            // Frames per second simulation
            updateHandler.postDelayed(updateTimeTask, 1000 / fps);
        }
    };

    // View "scale" can be changed to the orientation and also for the landscape in two pane
    // so let's handle those here.
    private OnLayoutChangeListener onLayoutChangedListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // A 318-pixel smaller side gives scale 0.5. Both bitmaps are rebuilt on every layout
            // change and need a non-zero side, since createBitmap rejects a width or height of 0.
            scale = Math.min(getHeight(), getWidth()) / 636f;
            // Draw the bitmaps with software rendering.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            createClockFaceBitmap();
            createDialCapBitmap();
            setLayerType(View.LAYER_TYPE_NONE, null);
        }
    };

    @Override
    public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
        super.onPopulateAccessibilityEvent(event);
        // Used only for the default time zone; the spoken time is read fresh here, not taken from
        // the hour and minute fields.
        final Calendar cal = Calendar.getInstance();

        boolean isHoursIn24 = DateFormat.is24HourFormat(getContext());
        GregorianCalendar calendar = new GregorianCalendar(cal.getTimeZone());

        String onlyTime = DateTimeUtils.getOnlyTime(isHoursIn24,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));

        String onlyAmpm =
                DateTimeUtils.getOnlyAmpm(isHoursIn24,
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE));

        // Time and AM/PM marker, joined by a space.
        setContentDescription(onlyTime + " " + onlyAmpm);
    }
}
