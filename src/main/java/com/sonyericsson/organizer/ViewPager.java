/*
 * A support ViewPager with two switches: one stops swiping by touch, the other stops paging by
 * keys. Both start on, are set by callers, and are read at the moment each event arrives.
 */
package com.sonyericsson.organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The main screen's pager, whose swiping and key paging can be switched off while a page shows
 * a sub screen.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    private boolean mScrollingEnabled = true;
    private boolean mKeyboardEnabled = true;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled) {
        mScrollingEnabled = enabled;
    }

    public void setKeyboardEnabled(boolean enabled) {
        mKeyboardEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // With scrolling off, false is returned without asking the pager, so touches reach the
        // child views and the page cannot be dragged.
        return mScrollingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mScrollingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // With keyboard paging off, keys that would turn the page, such as the arrows, are
        // reported as unhandled.
        return mKeyboardEnabled && super.executeKeyEvent(event);
    }
}
