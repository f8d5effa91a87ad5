/*
 * Turns a long press on a row into a drag and reports the row's old and new positions to a
 * DropListener when the finger is lifted. The long-click listener only records the pressed
 * position. onTouchEvent then takes over every event until ACTION_UP or ACTION_CANCEL ends the
 * drag.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list whose rows are dragged to a new place: a row pressed long follows the finger, and where
 * it is let go the drop listener is told the old and the new position.
 */
public class TouchInterceptor extends ListView {

    /** Told where a dragged row was dropped. */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    /**
     * INVALID_POSITION means no drag is in progress; touches then go to the normal list handling.
     */
    private int mDragPosition = INVALID_POSITION;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent,
                    android.view.View view, int position, long id) {
                mDragPosition = position;
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            // The drop is reported only on a lift over a different row and only when a listener is
            // set. A cancel, or a lift outside any row, ends the drag silently.
            if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != mDragPosition
                    && mDropListener != null) {
                mDropListener.drop(mDragPosition, to);
            }
            mDragPosition = INVALID_POSITION;
        }
        // Every event is consumed while a drag is active, so the list neither scrolls nor clicks
        // during it.
        return true;
    }
}
