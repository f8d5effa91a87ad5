package com.sonyericsson.organizer.worldclock.utils;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.organizer.worldclock.WorldClockListFragment;
import com.sonyericsson.organizer.worldclock.dataadapter.ItemTouchHelperDelegate;
import com.sonyericsson.organizer.worldclock.dataadapter.SimpleItemTouchHelperCallback;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockItemViewHolder;

import java.util.Collections;

/**
 * This class is the delegate for move world clocks cards.
 */
public class WorldClockMoveDelegate implements ItemTouchHelperDelegate {
    /**
     * Null outside move mode. It is created by startMoveMode and cleared by stopMoveMode.
     */
    private ItemTouchHelper mItemTouchHelper;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    private WorldClockListFragment mFragment;

    /**
     * Constructor.
     *
     * @param listFragment   The {@link WorldClockListFragment} which we are using.
     * @param recyclerView   The recycler view which has the elements we are moving.
     * @param adapter        The adapter which contains the elements we are moving.
     */
    public WorldClockMoveDelegate(final WorldClockListFragment listFragment,
            final RecyclerView recyclerView,
            final ItemAdapter adapter) {
        mFragment = listFragment;
        mRecyclerView = recyclerView;
        mItemAdapter = adapter;
    }

    /**
     * Required method of the {@link ItemTouchHelperDelegate} implementation, but unused.
     *
     * @param viewPosition position of the element which has been swiped off.
     */
    @Override
    public void onItemDismiss(final int viewPosition) {
    }

    @Override
    public boolean onItemMove(final int startPosition, final int endPosition) {
        // Position 0 is the home city and stays pinned. Any move from or onto it is refused, and
        // false tells the touch helper that nothing moved.
        final boolean moved = startPosition != 0 && endPosition != 0;
        if (moved) {
            // The backing list is swapped before notifying so the adapter data matches the
            // animated order.
            Collections.swap(mItemAdapter.getItems(), startPosition, endPosition);
            mItemAdapter.notifyItemMoved(startPosition, endPosition);
        }
        return moved;
    }

    /**
     * This is responsible for storing the data back into SharedPreferences.
     */
    public void saveMoveState() {
        if (mFragment != null) {
            mFragment.putCitiesToPreferences();
        }
    }

    /**
     * Starts moving the Card selected. This is triggered when
     * the user "grabs" a card.
     *
     * @param viewHolder the location of the viewHolder with which the User interacts.
     */
    public void startDrag(final WorldClockItemViewHolder viewHolder) {
        // Requires startMoveMode to have run, otherwise the helper is null.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * This method updates the adapter when the move mode is started.
     * It initializes the item touch helper's callback.
     *
     * @param scrollTo refresh adapter if needed.
     */
    public void startMoveMode(final boolean scrollTo) {
        final SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(this);
        // A new helper is created on each start; stopMoveMode detaches it.
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        if (scrollTo) {
            mItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * This method updates the adapter and fragment when the move mode is stopped.
     * It releases the item touch helper's callback.
     *
     * @param refreshAdapter refresh adapter if needed.
     */
    public void stopMoveMode(final boolean refreshAdapter) {
        // Repeated stops are no-ops, and the order is persisted only when move mode was active.
        if (mItemTouchHelper != null) {
            // Detaching first stops further drag callbacks before the order is saved.
            mItemTouchHelper.attachToRecyclerView(null);
            mFragment.putCitiesToPreferences();
            mItemTouchHelper = null;
            if (refreshAdapter) {
                mItemAdapter.notifyDataSetChanged();
            }
        }
    }
}
