package com.sonyericsson.organizer;

import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Listens for {@link RecyclerView.OnScrollListener} events and computes whether elevation
 * should be shown, based on the {@link LinearLayoutManager}, informing
 * the {@link OnScrollElevationChangeListener.Callback}.
 */
public class OnScrollElevationChangeListener extends RecyclerView.OnScrollListener {

    private final Callback mCallback;

    /**
     * Protected so that subclasses can query positions themselves.
     */
    protected final LinearLayoutManager mLinearLayoutManager;

    /**
     * Constructor.
     *
     * @param callback the callback to inform.  not nullable.
     * @param linearLayoutManager the used layout manager.  not nullable.
     */
    public OnScrollElevationChangeListener(@NonNull final Callback callback,
            @NonNull final LinearLayoutManager linearLayoutManager) {
        mCallback = callback;
        mLinearLayoutManager = linearLayoutManager;
    }

    private void updateElevation() {
        final int firstFullyVisibleChild = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
        final int firstVisibleChild = mLinearLayoutManager.findFirstVisibleItemPosition();
        final boolean shouldShowElevation;
        // NO_POSITION means no item fits completely, for example one item taller than the list.
        // Elevation then shows if any item is partly visible. An empty list gives false.
        if (firstFullyVisibleChild == RecyclerView.NO_POSITION) {
            shouldShowElevation = firstFullyVisibleChild != firstVisibleChild;
        } else {
            // A first fully visible position of 0 shows no elevation. A position of 3 shows it.
            shouldShowElevation = firstFullyVisibleChild > 0;
        }
        // This is called on every scroll and state change, even when the value is unchanged, so
        // the callback must tolerate repeats.
        mCallback.onScrollElevationChanged(shouldShowElevation);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        updateElevation();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        updateElevation();
    }

    /**
     * Callback informed of the elevation computed by
     * {@link OnScrollElevationChangeListener}.
     */
    public interface Callback {
        /**
         * Called on each scroll event of the RecyclerView with the computed value.
         *
         * @param shouldShowElevation true if the list is scrolled away from its first item,
         * false otherwise.
         */
        void onScrollElevationChanged(boolean shouldShowElevation);
    }
}
