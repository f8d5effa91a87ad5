/*
 * Tracks whether the world clock list is in rearrange mode, mirrors that mode in a toolbar action
 * mode, and forwards mode changes and drags to WorldClockMoveDelegate. The mode survives
 * recreation by writing the enum ordinal to a Bundle. retrieveInstanceState restores only the
 * flag, and restartMoveMode rebuilds the action mode and the delegate state from it.
 */
package com.sonyericsson.organizer.worldclock.dataadapter;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.WorldClockListFragment;
import com.sonyericsson.organizer.worldclock.utils.WorldClockMoveDelegate;

public class WorldClockMoveController {

    private static final String KEY_MOVE_MODE_STATE = "moveModeState";

    private final WorldClockListFragment mFragment;
    private final ActionMode.Callback mActionModeCallback;
    private final WorldClockMoveDelegate mWorldClockMoveDelegate;

    /**
     * Enum ordinals are persisted, so reordering ON and OFF changes what restored bundles mean.
     */
    private MoveMode mMoveModeState = MoveMode.OFF;
    private ActionMode mActionMode;

    private enum MoveMode {
        ON, OFF
    }

    public WorldClockMoveController(WorldClockListFragment fragment,
            WorldClockMoveDelegate worldClockMoveDelegate,
            ActionMode.Callback actionModeCallback) {
        mFragment = fragment;
        mWorldClockMoveDelegate = worldClockMoveDelegate;
        mActionModeCallback = actionModeCallback;
    }

    /**
     * The custom title view is set on the toolbar's action mode, which is stored so
     * finishActionMode can end it later.
     */
    private void startActionMode() {
        ActionMode actionMode = ((Toolbar)mFragment.getActivity().findViewById(R.id.toolbar))
                .startActionMode(mActionModeCallback);
        actionMode.setCustomView(mFragment.getActivity().getLayoutInflater()
                .inflate(R.layout.actionbar_rearrange_title, null));
        setActionMode(actionMode);
    }

    private void startMoveMode(boolean showNotification) {
        mMoveModeState = MoveMode.ON;
        // The action mode is started only when a support action bar exists, but the delegate is
        // told either way.
        if (Utils.getSupportActionBar(mFragment.getActivity()) != null) {
            startActionMode();
        }
        mWorldClockMoveDelegate.startMoveMode(showNotification);
    }

    /**
     * The state is switched off before the delegate and the action mode are notified.
     */
    private void stopMoveMode(boolean shouldNotify) {
        mMoveModeState = MoveMode.OFF;
        mWorldClockMoveDelegate.stopMoveMode(shouldNotify);
        finishActionMode();
    }

    public void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    public boolean isInMoveMode() {
        return mMoveModeState == MoveMode.ON;
    }

    /**
     * When on, move mode restarts quietly and then starts again with notification. Otherwise
     * stopMoveMode() notifies the delegate and ends any action mode.
     */
    public void restartMoveMode() {
        if (isInMoveMode()) {
            stopMoveMode(false);
            startMoveMode(true);
        } else {
            stopMoveMode();
        }
    }

    public void retrieveInstanceState(Bundle savedState) {
        if (savedState != null) {
            // A missing key falls back to OFF. The ordinal indexes values(), where 0 is ON and 1
            // is OFF. A null bundle leaves the state unchanged.
            int id = savedState.getInt(KEY_MOVE_MODE_STATE, MoveMode.OFF.ordinal());
            mMoveModeState = MoveMode.values()[id];
        }
    }

    public void saveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(KEY_MOVE_MODE_STATE, mMoveModeState.ordinal());
            // The delegate saves its own move state only while move mode is on.
            if (mMoveModeState == MoveMode.ON) {
                mWorldClockMoveDelegate.saveMoveState();
            }
        }
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public void startDrag(WorldClockItemViewHolder worldClockItemViewHolder) {
        mWorldClockMoveDelegate.startDrag(worldClockItemViewHolder);
    }

    public void startMoveMode() {
        startMoveMode(true);
    }

    public void stopMoveMode() {
        stopMoveMode(true);
    }
}
