/*
 * Detects whether the soft keyboard is shown by watching layout passes of an activity's content
 * view and comparing its visible window frame with the root view height. Each registered listener
 * gets its own instance, stored in a static map keyed by that listener. The constructor attaches
 * the instance to the view tree observer. Removal detaches the instance before dropping its map
 * entry. Each layout pass reports a value, so callbacks can repeat the same visibility.
 */
package com.sonyericsson.organizer.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.HashMap;

/**
 * Utility class for detect if keyboard is visible or not.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Threshold in dp, not pixels, because the height difference is divided by screen density.
     */
    private static final int KEYBOARD_DENSITY_HEIGHT = 200;

    private static final HashMap<KeyboardToggleListener, KeyboardUtils> LISTENERS = new HashMap<>();

    private final View mRootView;

    private final KeyboardToggleListener mCallback;

    private final float mScreenDensity;

    private KeyboardUtils(Activity activity, KeyboardToggleListener callback) {
        this.mCallback = callback;
        // The activity's content view must already be set, so that the content frame has a first
        // child to observe.
        this.mRootView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        this.mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.mScreenDensity = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Adds new listener.
     *
     * @param activity The activity.
     * @param listener The listener.
     */
    public static void addKeyboardToggleListener(Activity activity, KeyboardToggleListener listener) {
        // Re-adding the same listener first detaches its earlier instance, so it is not notified
        // twice per layout.
        removeKeyboardToggleListener(listener);
        LISTENERS.put(listener, new KeyboardUtils(activity, listener));
    }

    /**
     * Removes listeners.
     */
    public static void removeAllKeyboardToggleListeners() {
        for (KeyboardToggleListener key : LISTENERS.keySet()) {
            // Each instance is detached before the map is cleared; otherwise the observers would
            // keep calling back.
            LISTENERS.get(key).removeListener();
        }
        LISTENERS.clear();
    }

    /**
     * Removes listener.
     *
     * @param listener The listener to remove.
     */
    public static void removeKeyboardToggleListener(KeyboardToggleListener listener) {
        if (LISTENERS.containsKey(listener)) {
            LISTENERS.get(listener).removeListener();
            LISTENERS.remove(listener);
        }
    }

    private void removeListener() {
        this.mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        final Rect r = new Rect();
        this.mRootView.getWindowVisibleDisplayFrame(r);

        // Example: root height 1920 px, visible frame 1100 px, density 2.625 gives 820 / 2.625 ≈
        // 312 dp, which is above 200, so visible.
        final float heightDiff = (this.mRootView.getRootView().getHeight() - (r.bottom - r.top)) / this.mScreenDensity;

        if (this.mCallback != null) {
            this.mCallback.onVisibilityChanged(heightDiff > KEYBOARD_DENSITY_HEIGHT);
        }
    }

    /**
     * Declares custom callback.
     */
    public interface KeyboardToggleListener {

        /**
         * Keyboard visibility changed
         *
         * @param isVisible Indicates visibility.
         */
        void onVisibilityChanged(boolean isVisible);
    }

}
