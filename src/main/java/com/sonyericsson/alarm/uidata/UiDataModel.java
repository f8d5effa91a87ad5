/*
 * A process-wide singleton holding the main screen's UI state. init must run first, since it
 * supplies the context and preferences that every other call reads. The selected tab lives in
 * those preferences as an ordinal, so it survives restarts. setSelectedTab writes it and then
 * tells the registered TabListeners, and switchingLayoutDirection compares the current layout
 * direction with the one seen last.
 */
package com.sonyericsson.alarm.uidata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the main screen's user interface: the tabs, the selected one, multi-window mode, and
 * the notification helper.
 */
public final class UiDataModel {

    /** The tabs in the order of their pages. */
    public enum Tab {
        /**
         * Ordinals serve as page positions and as the stored selection, so reordering or inserting
         * tabs changes which tab a saved selection picks.
         */
        ALARMS(R.string.alarms, R.drawable.tab_icon_alarm_unselected),
        CLOCKS(R.string.world_clock, R.drawable.tab_icon_worldclock_unselected),
        STOPWATCH(R.string.stopwatch, R.drawable.tab_icon_stopwatch_unselected),
        TIMERS(R.string.timer, R.drawable.tab_icon_timer_unselected);

        private final int mLabelResId;
        private final int mIconResId;

        Tab(int labelResId, int iconResId) {
            mLabelResId = labelResId;
            mIconResId = iconResId;
        }

        public int getLabelResId() {
            return mLabelResId;
        }

        public int getIconResId() {
            return mIconResId;
        }
    }

    private static final String KEY_SELECTED_TAB = "selected_tab";

    /**
     * Built eagerly with no state; the fields stay null until init.
     */
    private static final UiDataModel INSTANCE = new UiDataModel();

    private final List<TabListener> mTabListeners = new ArrayList<>();
    private Context mContext;
    private SharedPreferences mPrefs;
    private NotificationHelper mNotificationHelper;
    private int mLayoutDirection;

    private UiDataModel() { }

    public static UiDataModel getUiDataModel() {
        return INSTANCE;
    }

    public void init(Context context, SharedPreferences prefs) {
        mContext = context;
        mPrefs = prefs;
        mNotificationHelper = NotificationHelper.createInstance(context);
        // Seeds the direction so the first switchingLayoutDirection call reports false unless the
        // direction changed after init.
        mLayoutDirection = context.getResources().getConfiguration().getLayoutDirection();
    }

    public NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    public int getTabCount() {
        return Tab.values().length;
    }

    public Tab getTab(int index) {
        // index is a page position, from 0 to getTabCount() - 1.
        return Tab.values()[index];
    }

    public Tab getSelectedTab() {
        // Falls back to ALARMS until a tab is first stored.
        return Tab.values()[mPrefs.getInt(KEY_SELECTED_TAB, Tab.ALARMS.ordinal())];
    }

    public void setSelectedTab(Tab tab) {
        Tab old = getSelectedTab();
        // Selecting the tab already selected writes nothing and tells no listener.
        if (old != tab) {
            mPrefs.edit().putInt(KEY_SELECTED_TAB, tab.ordinal()).apply();
            // The loop runs over a copy, so a listener may add or remove listeners during the
            // callback. apply has already updated the preferences in memory, so getSelectedTab
            // returns the new tab while listeners run.
            for (TabListener listener : new ArrayList<>(mTabListeners)) {
                listener.selectedTabChanged(old, tab);
            }
        }
    }

    public void addTabListener(TabListener listener) {
        mTabListeners.add(listener);
    }

    public void removeTabListener(TabListener listener) {
        mTabListeners.remove(listener);
    }

    /** Nothing in this version reads the scroll state back. */
    public void setTabScrolledToTop(Tab tab, boolean scrolledToTop) {
    }

    public boolean isInMultiWindowMode(Activity activity) {
        return activity.isInMultiWindowMode();
    }

    /** Nothing in this version keeps the mode: {@link #isInMultiWindowMode} asks the activity. */
    public void updateIsInMultiWindowMode(boolean inMultiWindowMode) {
    }

    /** @return whether the layout direction changed since the last call, as when the activity is
     * recreated for a switch between left-to-right and right-to-left. */
    public boolean switchingLayoutDirection() {
        int direction = mContext.getResources().getConfiguration().getLayoutDirection();
        boolean switching = direction != mLayoutDirection;
        // Stores the new direction, so only the first call after a change returns true.
        mLayoutDirection = direction;
        return switching;
    }
}
