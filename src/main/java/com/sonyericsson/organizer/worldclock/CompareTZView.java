/*
 * Draws one horizontal day bar per chosen city, stacked vertically, each shifted by that city's
 * minute offset from local time, with a fixed vertical needle in the center marking the compared
 * moment. Horizontal drags and flings change mViewStartX. onDraw turns its distance from
 * mInitViewStartX into a millisecond offset, labels each row with the city name and the time and
 * date at that moment, and reports the moment to a ScrollListener. setCities needs the view to
 * already have layout params. resetTime and onSizeChanged set the scroll origin and limits of one
 * bar width either side.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.organizer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class CompareTZView extends View {

    private static final int MINUTES_PER_HOUR = 60;

    private static final int MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;

    /**
     * Gap between rows in dp, converted with the display density and rounded wherever row
     * positions are computed.
     */
    private static final int ITEM_SPACE = 6;

    /**
     * Divisor that turns fling velocity in pixels per second into the starting per-step pixel
     * delta of ContinueScroll, e.g. 1200 px/s gives 60.
     */
    private static final int SCROLL_SPEED = 20;

    private static final long MILLIS_PER_MINUTE = 60 * 1000;

    private ContinueScroll mContinueScroll = new ContinueScroll();

    /**
     * mViewStartX captured when a drag first passes the threshold; each later drag position is
     * this plus the total finger travel since the down event.
     */
    private int mScrollStartX;

    /**
     * Horizontal scroll position in bar pixels: the bar x shown at the left edge for a zero-offset
     * row, with the needle at this plus half the width.
     */
    private int mViewStartX = 0;

    /**
     * Scroll position that puts the reference time under the needle; the distance of mViewStartX
     * from it is what becomes a time offset.
     */
    private int mInitViewStartX;

    ArrayList<City> mCities = new ArrayList<City>();

    /**
     * Per-row offset in minutes from local wall-clock time, in 0..1439, parallel to mCities.
     */
    private int[] mMinutes;

    /**
     * Width of the day bar image, which spans 24 hours, so one pixel is 1440 / mBmpWidth minutes.
     */
    private int mBmpWidth;

    private static final int TOUCH_MODE_INITIAL_STATE = 0;

    private static final int TOUCH_MODE_DOWN = 1;

    /**
     * Holds one TOUCH_MODE constant; HSCROLL and VSCROLL are tested as bits, so DOWN and the
     * initial state never count as horizontal.
     */
    private int mTouchMode = TOUCH_MODE_INITIAL_STATE;

    private static final int TOUCH_MODE_HSCROLL = 0x40;

    private static final int TOUCH_MODE_VSCROLL = 0x20;

    /**
     * Finger travel in dp a gesture must reach before it counts as a scroll; scaled by mScale and
     * rounded where used.
     */
    private float SCROLL_THRESHOLD = 10;

    private int mItemHeight;

    private int mViewWidth;

    private int mVerticalLineWidth;

    private int mTextSize;

    private int mTextMargin;

    private int mHeaderHeight;

    /**
     * Set equal to the full stacked height in setCities, so the needle crosses every row.
     */
    private int mNeedleHeight;

    private int mItemFooterHeight;

    private int mViewHeight;

    private int mBmpHeight;

    /**
     * Bar image mItemHeight tall with the day bar drawn bottom-aligned; built once and reused for
     * every row.
     */
    private Bitmap mItemBmp = null;

    private NinePatchDrawable mVerticalLine = null;

    /**
     * Scroll bounds, one full bar width (one day) either side of mInitViewStartX.
     */
    private int mLeftLimit;

    private int mRightLimit;

    private float mScale;

    private int mItemCount;

    private GestureDetector mGestureScanner;

    /**
     * Reference instant from construction or resetTime; row offsets and displayed times are all
     * relative to it.
     */
    private long mCurrentTimeMillis;

    private Time mTime;

    private ScrollListener mScrollListener;

    /**
     * Last instant reported to the listener, so onScroll fires only when that instant changes.
     */
    private long mMillisBeforeDraw;

    /**
     * Captures the reference time first, loads sizes and the needle drawable, and builds the bar
     * image; rows come later from setCities.
     */
    public CompareTZView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mScale = metrics.density;
        mCurrentTimeMillis = System.currentTimeMillis();
        mTime = new Time();
        mTime.set(mCurrentTimeMillis);

        mGestureScanner = new GestureDetector(new GestureListener());
        Resources r = context.getResources();
        mItemHeight = r.getDimensionPixelSize(R.dimen.world_clock_compare_tz_item_height);
        mVerticalLineWidth = r.getDimensionPixelSize(R.dimen.world_clock_compare_tz_needle_width);
        mTextSize = r.getDimensionPixelSize(R.dimen.world_clock_compare_tz_text_size);
        mTextMargin = r.getDimensionPixelSize(R.dimen.world_clock_compare_tz_text_margin);
        mHeaderHeight = 0;
        mVerticalLine = getNinePatchDrawable(R.drawable.needle);
        mItemFooterHeight = 0;
        createItemBmp();
    }

    /**
     * Replaces the rows with cities looked up by index in CityLoader.mCities, recomputes minute
     * offsets, and resizes the view to fit every row. Each row takes mItemHeight plus the rounded
     * gap. For example, 3 cities, 40 px rows and density 1.5 give a gap of 9 and a height of 3 *
     * 49 = 147.
     */
    public void setCities(ArrayList<Integer> cities) {
        mCities.clear();
        int size = cities.size();
        for (int i = 0; i < size; i++) {
            mCities.add(CityLoader.mCities.get(cities.get(i)));
        }
        mItemCount = mCities.size();
        mMinutes = new int[mItemCount];
        initMinutes();
        float density = getContext().getResources().getDisplayMetrics().density;
        mBmpHeight = mHeaderHeight + mItemCount * (mItemHeight + mItemFooterHeight
                + (int)(ITEM_SPACE * density + 0.5f)) + mItemFooterHeight;
        mNeedleHeight = mBmpHeight;
        remesureHeight();
    }

    /**
     * Offset is the difference in hour and minute fields between the city's Time and local Time at
     * the same instant, wrapped into 0..1439. Local 22:30 and city 05:30 give (5 - 22) * 60 =
     * -1020, plus 1440 = 420. Dates are ignored.
     */
    private void initMinutes() {
        for (int i = 0; i < mCities.size(); i++) {
            Time time = new Time(mCities.get(i).timezoneId);
            time.set(mCurrentTimeMillis);

            int subMin = 0;
            subMin = (time.hour - mTime.hour) * MINUTES_PER_HOUR
                    + (time.minute - mTime.minute);
            if (subMin < 0) {
                subMin += MINUTES_PER_DAY;
            }
            mMinutes[i] = subMin;
        }
    }

    /**
     * Copies the decoded day bar, aligned to the bottom, into a new bitmap mItemHeight tall, then
     * recycles the decoded source; the null check makes later calls do nothing.
     */
    private void createItemBmp() {
        if (mItemBmp == null) {
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.daybar);
            mBmpWidth = bmp.getWidth();
            mItemBmp = Bitmap.createBitmap(mBmpWidth, mItemHeight, Bitmap.Config.ARGB_8888);
            new Canvas(mItemBmp).drawBitmap(bmp, 0, mItemHeight - bmp.getHeight(), null);
            bmp.recycle();
        }
    }

    /**
     * Writes the total height into the layout params so the parent sizes the view to fit all rows;
     * getLayoutParams must not return null here.
     */
    private void remesureHeight() {
        mViewHeight = mBmpHeight;
        ViewGroup.LayoutParams layout = getLayoutParams();
        layout.height = mBmpHeight;
        setLayoutParams(layout);
    }

    /**
     * Takes a new reference instant and re-centers on it, dropping any scroll offset; it uses
     * getWidth, so centering is right only after layout.
     */
    public void resetTime() {
        mCurrentTimeMillis = System.currentTimeMillis();
        mTime = new Time();
        mTime.set(mCurrentTimeMillis);
        // set up center of this view to be start

        int startMin = mTime.hour * MINUTES_PER_HOUR + mTime.minute;
        // Pixel of the current minute on the bar minus half the view, so that minute lands under
        // the needle. A 1440 px bar at 12:00 gives 720; with a 480 px view the start is 480.
        mViewStartX = ((int)(mBmpWidth * startMin / MINUTES_PER_DAY)) - getWidth() / 2;
        mInitViewStartX = mViewStartX;
        mLeftLimit = mInitViewStartX - mBmpWidth;
        mRightLimit = mInitViewStartX + mBmpWidth;

    }
    /**
     * Fling animation step that moves mViewStartX by a decaying delta and reposts itself every
     * SCROLL_REPEAT_INTERVAL ms.
     */
    private class ContinueScroll implements Runnable {

        private static final long FREE_SPIN_MILLIS = 180;

        private static final int SCROLL_REPEAT_INTERVAL = 30;

        private static final float FRICTION_COEF = 0.7f;

        private static final int MAX_DELTA = 60;

        long mFreeSpinTime;

        int mSignDeltaX;

        int mAbsDeltaX;

        float mFloatDeltaX;

        /**
         * Stores the direction and a magnitude capped at MAX_DELTA, and starts a FREE_SPIN_MILLIS
         * period during which run keeps the delta unchanged.
         */
        public void init(int deltaX) {
            mSignDeltaX = 0;
            if (deltaX > 0) {
                mSignDeltaX = 1;
            } else if (deltaX < 0) {
                mSignDeltaX = -1;
            }
            mAbsDeltaX = Math.abs(deltaX);
            if (mAbsDeltaX > MAX_DELTA) {
                mAbsDeltaX = MAX_DELTA;
            }
            mFloatDeltaX = (float)mAbsDeltaX;
            mFreeSpinTime = System.currentTimeMillis() + FREE_SPIN_MILLIS;
        }

        @Override
        public void run() {
            // After the free spin the delta decays. Above 10 it is multiplied by 0.7 on the float,
            // giving 60, 42, 29, 20, 14, 10. From 10 or below it drops by 2 per step (8, 6, 4, 2,
            // 0) and is clamped at 0.
            if (System.currentTimeMillis() > mFreeSpinTime) {
                if (mAbsDeltaX <= MAX_DELTA / 6) { // 10
                    mAbsDeltaX = mAbsDeltaX - 2;
                } else {
                    mFloatDeltaX = mFloatDeltaX * FRICTION_COEF;
                    mAbsDeltaX = (int)mFloatDeltaX;
                }
                if (mAbsDeltaX < 0) {
                    mAbsDeltaX = 0;
                }
            }

            if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
                // A positive velocity lowers mViewStartX, the same way a rightward drag does in
                // doScroll; a zero sign adds a zero delta.
                if (mSignDeltaX == 1) {
                    mViewStartX = mViewStartX - mAbsDeltaX;
                } else {
                    mViewStartX = mViewStartX + mAbsDeltaX;
                }
                if (mViewStartX < mLeftLimit) {
                    mViewStartX = mLeftLimit;
                } else if (mViewStartX >= mRightLimit) {
                    mViewStartX = mRightLimit;
                }
            }

            // Reposts only while a delta remains and the position is strictly inside the limits,
            // so hitting a limit ends the fling; doDown removes any pending step.
            if (mAbsDeltaX > 0) {
                if ((mViewStartX > mLeftLimit && mViewStartX < mRightLimit)) {
                    postDelayed(this, SCROLL_REPEAT_INTERVAL);
                }
            }

            invalidate();
        }
    }

    /**
     * Only redraws; a tap leaves the scroll position unchanged.
     */
    private void doSingleTapUp(MotionEvent e) {
        invalidate();
    }

    /**
     * Cancels a running fling and keeps the parent from intercepting until doScroll or doFling
     * decides the direction.
     */
    private void doDown(MotionEvent e) {
        mTouchMode = TOUCH_MODE_DOWN;
        Handler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacks(mContinueScroll);
        }
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Picks the direction again from the gesture's total travel. Short or mostly vertical flings
     * give touch events back to the parent. Horizontal ones start ContinueScroll with the velocity
     * divided by SCROLL_SPEED.
     */
    private void doFling(MotionEvent e1, MotionEvent scrollGoesOn, float velocityX, float velocityY) {
        mTouchMode = TOUCH_MODE_INITIAL_STATE;
        int distX = (int)Math.abs(e1.getX() - scrollGoesOn.getX());
        int distY = (int)Math.abs(e1.getY() - scrollGoesOn.getY());

        if (distX < (int)(SCROLL_THRESHOLD * mScale + 0.5f)) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            if (distY > distX) {
                mTouchMode = TOUCH_MODE_VSCROLL;
            } else {
                mTouchMode = TOUCH_MODE_HSCROLL;
            }
            if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
                getParent().requestDisallowInterceptTouchEvent(true);
                // Example: velocityX -900 gives a delta of -45, so each step adds 45 px to
                // mViewStartX until the delta decays.
                mContinueScroll.init((int)velocityX / SCROLL_SPEED);
                post(mContinueScroll);
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
    }

    /**
     * Follows a drag by total travel from the down event, not by the distance arguments. While
     * still in the down state it waits for horizontal travel to pass the threshold, then fixes the
     * direction for the rest of the gesture.
     */
    private void doScroll(MotionEvent e1, MotionEvent scrollGoesOn, float distanceX,
            float distanceY) {

        int deltaX = (int)e1.getX() - (int)scrollGoesOn.getX();
        int deltaY = (int)e1.getY() - (int)scrollGoesOn.getY();

        if (mTouchMode == TOUCH_MODE_DOWN) {
            int y_thresh = (int)(SCROLL_THRESHOLD * mScale + 0.5f);
            if (Math.abs(deltaX) < y_thresh) {
                // horizontal movement is below the threshold, scrolling has not started yet
                getParent().requestDisallowInterceptTouchEvent(false);
                return;
            }
            mScrollStartX = mViewStartX;
            if (Math.abs(deltaY) > Math.abs(deltaX)) {
                mTouchMode = TOUCH_MODE_VSCROLL;
            } else {
                mTouchMode = TOUCH_MODE_HSCROLL;
            }
        }
        if ((mTouchMode & TOUCH_MODE_HSCROLL) != 0) {
            // Position follows the finger one to one and is clamped to one day either side of the
            // reference.
            mViewStartX = mScrollStartX + deltaX;
            if (mViewStartX < mLeftLimit) {
                mViewStartX = mLeftLimit;
            } else if (mViewStartX >= mRightLimit) {
                mViewStartX = mRightLimit;
            }
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        invalidate();
    }

    /**
     * Stores the width that drawItem uses and re-centers the reference time for the new width, as
     * resetTime does, so a size change drops any scroll offset.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mViewWidth = w;
        mViewHeight = mBmpHeight;
        // set up center of this view to be start
        int startMin = mTime.hour * MINUTES_PER_HOUR + mTime.minute;
        mViewStartX = ((int)(mBmpWidth * startMin / MINUTES_PER_DAY)) - w / 2;
        mInitViewStartX = mViewStartX;
        mLeftLimit = mInitViewStartX - mBmpWidth;
        mRightLimit = mInitViewStartX + mBmpWidth;

    }

    /**
     * Receives the instant under the needle, in epoch milliseconds, from onDraw.
     */
    public interface ScrollListener {
        void onScroll(long time);
    }

    /**
     * Draws each row's bar and text, then reports the instant under the needle, then draws the
     * needle over the rows.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int deltaY = mHeaderHeight;
        float density = getContext().getResources().getDisplayMetrics().density;
        for (int i = 0; i < mItemCount; i++) {
            if (mItemHeight + deltaY + mItemFooterHeight > 0) {
                drawItem(canvas, i, deltaY + mItemFooterHeight + 5);
                drawText(canvas, i, deltaY + mItemFooterHeight + mTextSize);
            }
            // Stops once a row starts below the view height; that row has already been drawn.
            if (deltaY > mViewHeight) {
                break;
            }
            deltaY = deltaY + mItemHeight + mItemFooterHeight + (int)(ITEM_SPACE * density + 0.5f);
        }

        if (mScrollListener != null) {
            // The offset becomes whole minutes in int arithmetic before scaling to milliseconds,
            // e.g. a 1440 px bar and a 90 px offset give 90 minutes, 5,400,000 ms.
            long diffMillis = (mViewStartX - mInitViewStartX) * MINUTES_PER_DAY / mBmpWidth
                    * MILLIS_PER_MINUTE;
            long updatedMillis = mCurrentTimeMillis + diffMillis;
            if (updatedMillis != mMillisBeforeDraw) {
                mMillisBeforeDraw = updatedMillis;
                mScrollListener.onScroll(updatedMillis);
            }
        }
        // draw vertical needle

        mVerticalLine.setBounds((getWidth() - mVerticalLineWidth) / 2, 0, (getWidth() + mVerticalLineWidth) / 2,
                mNeedleHeight);
        mVerticalLine.draw(canvas);
    }

    /**
     * Draws the visible slice of one row's bar, shifted by the row's offset and wrapped at the bar
     * ends so the day repeats. Within half a view of a scroll limit only the in-range side of the
     * needle is drawn, so the bar stops under the needle one day from the reference.
     */
    private void drawItem(Canvas canvas, int pos, int top) {
        // Bar x at the left view edge: row offset in pixels plus scroll position, modulo the bar
        // width, made non-negative. With a 1440 px bar, 420 minutes is 420 px; at mViewStartX -500
        // this gives -80, wrapped to 1360.
        int viewDrawStartX = (mMinutes[pos] * mBmpWidth / MINUTES_PER_DAY + mViewStartX)
                % mBmpWidth;
        if (viewDrawStartX < 0) {
            viewDrawStartX += mBmpWidth;
        }
        int right = viewDrawStartX + mViewWidth;
        Rect src = new Rect();
        Rect dst = new Rect();

        // Near the left limit drawing starts at startX; at the limit itself startX is half the
        // width, leaving the left of the needle empty.
        if (mViewStartX - mLeftLimit < mViewWidth / 2) {
            // start
            int startX = mViewWidth / 2 - (mViewStartX - mLeftLimit);
            if (right <= mBmpWidth) {
                dst.set(startX, top, mViewWidth, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX + startX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
            } else {
                int rightRemain = right - mBmpWidth;
                dst.set(startX, top, mBmpWidth - viewDrawStartX, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX + startX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
                if (dst.right < mViewWidth) {
                    rightRemain = rightRemain - mBmpWidth;
                    dst.set(startX, top, mViewWidth, mItemHeight + top);
                    src.set(dst);
                    src.offsetTo(viewDrawStartX + startX - mBmpWidth, 0);
                    canvas.drawBitmap(mItemBmp, src, dst, null);
                    if (src.right > mBmpWidth) {
                        rightRemain = rightRemain - mBmpWidth;
                        dst.set(mViewWidth - src.right + mBmpWidth, top, mViewWidth, mItemHeight
                                + top);
                        src.set(dst);
                        src.offsetTo(0, 0);
                        canvas.drawBitmap(mItemBmp, src, dst, null);
                    }
                }
            }
        } else if (mRightLimit - mViewStartX < mViewWidth / 2) {
            // end
            int endX = mRightLimit - mViewStartX + mViewWidth / 2;
            // endX, set just above, is where drawing stops; at the right limit it is half the
            // width, leaving the right of the needle empty.
            if (right <= mBmpWidth) {
                dst.set(0, top, endX, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
            } else {
                dst.set(0, top, mBmpWidth - viewDrawStartX > endX ? endX : mBmpWidth
                        - viewDrawStartX, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
                if (dst.right < endX) {
                    int rightRemain = right - mBmpWidth;
                    dst.set(mViewWidth - rightRemain, top, endX, mItemHeight + top);
                    src.set(dst);
                    src.offsetTo(0, 0);
                    canvas.drawBitmap(mItemBmp, src, dst, null);
                    if (src.right > mBmpWidth) {
                        rightRemain = rightRemain - mBmpWidth;
                        dst.set(mViewWidth - rightRemain, top, endX, mItemHeight + top);
                        src.set(dst);
                        src.offsetTo(0, 0);
                        canvas.drawBitmap(mItemBmp, src, dst, null);
                    }
                }
            }
        } else {
            // One piece is enough when the slice does not run past the bar's right end; otherwise
            // the rest comes from the bar's start.
            if (right <= mBmpWidth) {
                dst.set(0, top, mViewWidth, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
            } else {
                dst.set(0, top, mBmpWidth - viewDrawStartX, mItemHeight + top);
                src.set(dst);
                src.offsetTo(viewDrawStartX, 0);
                canvas.drawBitmap(mItemBmp, src, dst, null);
                if (dst.right < mViewWidth) {
                    int rightRemain = right - mBmpWidth;
                    // rightRemain is how far the slice ran past the bar end, and that many pixels
                    // at the right of the view are taken from the bar's start.
                    dst.set(mViewWidth - rightRemain, top, mViewWidth, mItemHeight + top);
                    src.set(dst);
                    src.offsetTo(0, 0);
                    canvas.drawBitmap(mItemBmp, src, dst, null);
                    if (src.right > mBmpWidth) {
                        rightRemain = rightRemain - mBmpWidth;
                        dst.set(mViewWidth - rightRemain, top, mViewWidth, mItemHeight + top);
                        src.set(dst);
                        src.offsetTo(0, 0);
                        canvas.drawBitmap(mItemBmp, src, dst, null);
                    }
                }
            }
        }
    }

    /**
     * Bar x under the needle as a minute of the day, subtracting one bar width only when the
     * center is at or past the bar end.
     */
    private int getMinutes() {
        int viewCenter = mViewStartX + getWidth() / 2;
        if (viewCenter >= mBmpWidth) {
            viewCenter -= mBmpWidth;
        }
        return MINUTES_PER_DAY * viewCenter / mBmpWidth;
    }

    /**
     * Draws the city name on the left half, then the time and date at the needle instant on the
     * right half, mirrored for the listed locales.
     */
    private void drawText(Canvas canvas, int pos, int top) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setTextSize(mTextSize);

        int diffMin = getMinutes();

        int currentMin = diffMin + mMinutes[pos];
        if (currentMin >= MINUTES_PER_DAY) {
            currentMin = currentMin - MINUTES_PER_DAY;
        } else if (currentMin < 0) {
            currentMin = currentMin + MINUTES_PER_DAY;
        }
        boolean amPmRTL = false;
        Locale locale = getResources().getConfiguration().locale;
        String language = locale.toString();
        // Only these four locale strings switch to right alignment and mirrored positions.
        if (language.equals("fa_IR") || language.equals("iw_IL")
                || language.equals("ar_EG") || language.equals("ar_IL") ) {
            amPmRTL = true;
        }
        if (amPmRTL) {
            paint.setTextAlign(Align.RIGHT);
        } else {
            paint.setTextAlign(Align.LEFT);
        }
        String text = mCities.get(pos).name;
        int width = (int)paint.measureText(mCities.get(pos).name);
        int maxTextWidth = (getWidth() - mVerticalLineWidth) / 2
                - mTextMargin * 2;
        // Names wider than half the width less the needle and two margins are cut to what fits
        // with room left for the appended ellipsis.
        if (width >= maxTextWidth) {
            text = (String)text.subSequence(0, paint.breakText(
                    text, true, maxTextWidth - (int)paint.measureText("..."), null))
                    + "...";
        }
        if (amPmRTL) {
            canvas.drawText(text, getWidth() - mTextMargin, top, paint);
        } else {
            canvas.drawText(text, mTextMargin, top, paint);
        }
        // Same offset-to-instant conversion as onDraw; a Calendar in the city's zone then yields
        // that city's local time and date.
        long diffMillis = (mViewStartX - mInitViewStartX) * MINUTES_PER_DAY / mBmpWidth
                * MILLIS_PER_MINUTE;
        long updatedMillis = mCurrentTimeMillis + diffMillis;
        // use calendar to get different timezone dateformat
        Calendar displayCalendar = Calendar.getInstance(TimeZone
                .getTimeZone(mCities.get(pos).timezoneId));
        displayCalendar.setTimeInMillis(updatedMillis);
        Context context = getContext();
        String[] timeStrs = DateTimeUtils.getTimeString(context, displayCalendar);
        // Joins the two strings returned by getTimeString with no separator.
        String data = timeStrs[0] + timeStrs[1];
        paint.setFakeBoldText(true);
        float timeSize = paint.measureText(data);
        if (amPmRTL) {
            canvas.drawText(data, (getWidth() - mVerticalLineWidth) / 2 - mTextMargin, top, paint);
        } else {
            canvas.drawText(data, (getWidth() + mVerticalLineWidth) / 2
                    + mTextMargin, top, paint);
        }
        int textSpaceWidth = (getWidth() + mVerticalLineWidth) / 2
                + mTextMargin * 2 + (int)timeSize;
        // The date starts two margins past the end of the time text, or two margins before it when
        // mirrored.
        int dateX = amPmRTL ? (getWidth() - mVerticalLineWidth) / 2 - mTextMargin * 2
                - (int)timeSize : (getWidth() + mVerticalLineWidth) / 2
                + mTextMargin * 2 + (int)timeSize;
        String date = DateTimeUtils.getDateString(mCities.get(pos).timezoneId,
                updatedMillis);
        paint.setFakeBoldText(false);
        paint.setColor(Color.WHITE);
        canvas.drawText(date, dateX, top, paint);
    }

    /**
     * Builds the needle from the unscaled bitmap and its nine-patch chunk so it can stretch to the
     * full stacked height.
     */
    private NinePatchDrawable getNinePatchDrawable(int id) {
        Resources res = getContext().getResources();
        Bitmap tmp = getBitmapUnscaled(id);
        NinePatch np = new NinePatch(tmp, tmp.getNinePatchChunk(), null);
        return new NinePatchDrawable(res, np);
    }

    /**
     * Input and target density are both the device density, so the resource is decoded with no
     * density scaling.
     */
    private Bitmap getBitmapUnscaled(int id) {
        Resources res = getContext().getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = res.getDisplayMetrics().densityDpi;
        options.inTargetDensity = options.inDensity;
        return BitmapFactory.decodeResource(res, id, options);
    }

    public void setOnScrollListener(ScrollListener listener) {
        mScrollListener = listener;
    }

    /**
     * Forwards each gesture to the view's handlers and returns true so the detector keeps
     * receiving the rest of the gesture.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            doSingleTapUp(e);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            doDown(e);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent scrollGoesOn, float distanceX,
                float distanceY) {
            doScroll(e1, scrollGoesOn, distanceX, distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent scrollGoesOn, float velocityX,
                float velocityY) {
            doFling(e1, scrollGoesOn, velocityX, velocityY);
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        // Passes every touch event to the gesture detector.
        return mGestureScanner != null ? mGestureScanner.onTouchEvent(me) : true;
    }

}
