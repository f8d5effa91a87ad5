package com.sonyericsson.organizer.worldclock.dataadapter;

/**
 * Implemented by list row holders so that drag and swipe gestures can switch the row's highlighted
 * look on and off.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Called when the ItemTouchHelper first registers an item as being moved or swiped. Implementations should
     * update the item view to indicate it's active state.
     */
    void onItemSelected();


    /**
     * Called when the ItemTouchHelper has completed the move or swipe, and the active item state
     * should be cleared.
     */
    void onItemClear();
}
