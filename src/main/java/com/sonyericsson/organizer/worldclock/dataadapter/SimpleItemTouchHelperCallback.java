/*
 * Lets rows be dragged vertically and passes each step to an ItemTouchHelperDelegate. Long-press
 * dragging and swiping are off, so a drag starts only when the helper is told to start one.
 * Holders that implement ItemTouchHelperViewHolder are told when a drag begins and when it ends.
 */
package com.sonyericsson.organizer.worldclock.dataadapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Drags list rows up and down, started by a row's handle, and hands each move to the delegate.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperDelegate mDelegate;

    public SimpleItemTouchHelperCallback(ItemTouchHelperDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Swipe flags are 0, so no swipe ever starts and onSwiped is not reached through a
        // gesture.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
            RecyclerView.ViewHolder target) {
        // The delegate's result tells ItemTouchHelper whether the row actually moved to the
        // target's adapter position.
        return mDelegate.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mDelegate.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state is reported with a null holder; the instanceof test skips it as well as
        // holders without the interface.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super restores the row's view first, then the holder clears its own drag state.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
