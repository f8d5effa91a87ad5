package com.sonyericsson.organizer.worldclock.dataadapter;

/**
 * Interface for the delegate that would handle Item Touch Helper changes
 */
public interface ItemTouchHelperDelegate {
    /**
     * Called when an item has been dragged far enough to trigger a move. This is called every time
     * an item is shifted, and <strong>not</strong> at the end of a "drop" event.<br/>
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.<br/>
     */
    void onItemDismiss(int position);
}
