package com.sonyericsson.alarm.utils;

/**
 * A listener meant for scroll operations
 */
public interface ScrollHandler {

    /**
     * <p>Similar to {@link android.support.v7.widget.RecyclerView#smoothScrollToPosition(int)}
     * however this method will also open the item that is scrolled to</p>
     * @param position the position of the item that needs to be scrolled to
     */
    void smoothScrollAndOpen(int position);

    /**
     * Set the stable id of the item that should be scrolled to.
     * @param smoothScrollStableId The stable id (given by
     * {@link android.support.v7.widget.RecyclerView.Adapter#getItemId(int)}) of the item that we
     * would like to scroll to
     */
    void setSmoothScrollStableId(long smoothScrollStableId);

    /**
     * Method similar to {@link android.support.v7.widget.RecyclerView#smoothScrollToPosition(int)}.
     * @param position to be scrolled to
     */
    void smoothScrollTo(int position);
}
