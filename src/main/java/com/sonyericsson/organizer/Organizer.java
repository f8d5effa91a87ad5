/*
 * Hosts the organizer's tab pages in a pager paired with a tab strip, and uses the shared
 * UiDataModel as the record of which tab is selected. A tap on the tab strip only writes the
 * chosen tab into the model. The model then calls TabChangeWatcher, which unselects the old page,
 * moves both the strip and the pager through updateCurrentTab, and selects the new page. Swipes
 * reach the pages through PageChangeWatcher instead. The starting or newest intent picks the tab
 * in onResume, steered by the flags set in onCreate, onNewIntent and onRestoreInstanceState. A
 * fresh start also checks the smart device permission, which can lead to a rationale dialog or a
 * data-usage acceptance screen.
 */
package com.sonyericsson.organizer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.alarm.AlarmClockFragment;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.Log;
import com.sonyericsson.alarm.SetAlarm;
import com.sonyericsson.alarm.uidata.TabListener;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.analytics.GaUtils;
import com.sonyericsson.organizer.components.FragmentTabPagerAdapter;
import com.sonyericsson.organizer.permission.PermissionAcceptanceActivity;
import com.sonyericsson.organizer.permission.PermissionDialog;
import com.sonyericsson.organizer.permission.PermissionItem;
import com.sonyericsson.organizer.permission.PermissionUtils;
import com.sonyericsson.organizer.stopwatch.StopwatchFragment;
import com.sonyericsson.organizer.worldclock.CustomizeConfig;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.velnenor.accuweather.AccuWeatherBroker;

/**
 * Main activity. The organizer is a tab based activity.
 * The following tabs are included:
 * - AlarmClockFragment - an alarm clock
 * - WorldClockFragment - a world clock
 * - StopwatchFragment - a stopwatch
 * - a timer
 */
public class Organizer extends AppCompatActivity
        implements PermissionDialog.RequestPermissionListener, ActivityCompat.OnRequestPermissionsResultCallback,
        OnToolbarListener {

    public static final String TAG = "Organizer";

    public static final boolean DEBUG = false;

    /**
     * Keeps three pages on each side of the current one alive, so nearby tab fragments keep their
     * state while off screen.
     */
    private static final int OFF_SCREEN_PAGER_LIMIT = 3;

    /**
     * These view ids share mCurrentView with tab indexes in setTabScrollingEnabled, so they must
     * not equal any tab ordinal or a view and a tab could not be told apart.
     */
    public static final int VIEW_ADD_ALARM = 4;
    public static final int VIEW_DELETE_ALARM = 5;
    public static final int VIEW_ADD_CITY = 6;
    public static final int VIEW_DELETE_CITIES = 7;
    public static final int VIEW_REARRANGE_CITIES = 8;
    /**
     * Matched as a substring of the intent action in onResume; on tablets such an action closes
     * open sub fragments before the tab is switched.
     */
    public static final String SHOW_INTENTS = "SHOW_";
    /**
     * Keys in the saved-state bundle; onSaveInstanceState writes both and onCreate and
     * onRestoreInstanceState read them back.
     */
    public static final String NEW_INTENT = "newIntent";
    public static final String ORIENTATION_CHANGE = "orientationChange";

    /**
     * Each tab index is the ordinal of its model tab, and each string beside it is the launched
     * component class name that setTabForAction maps to that tab.
     */
    public static final int TAB_ALARM_INDEX = UiDataModel.Tab.ALARMS.ordinal();
    public static final String ALARM = "com.sonyericsson.organizer.Organizer";
    public static final int TAB_WORLD_CLOCK_INDEX = UiDataModel.Tab.CLOCKS.ordinal();
    public static final String WORLD_CLOCK = "com.sonyericsson.organizer.Organizer_WorldClock";
    public static final int TAB_STOP_WATCH_INDEX = UiDataModel.Tab.STOPWATCH.ordinal();
    public static final String STOP_WATCH = "com.sonyericsson.organizer.Organizer_StopWatch";
    public static final int TAB_TIMER_INDEX = UiDataModel.Tab.TIMERS.ordinal();
    public static final String TIMER = "com.sonyericsson.organizer.Organizer_Timer";

    public static final String ORGANIZER_PACKAGE_NAME = "com.sonyericsson.organizer";

    public static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    public static final String READ_SMART_DEVICES = "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION";

    public static final String READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    public static final int PERMISSION_REQUEST_CODE = 1001;

    private static final String KEY_CURRENT_TAB = "key_current_tab";
    private static final String KEY_TAB_TAG = "key_tab_tag";
    private static final String CAPABILITY_COLUMN = "capability";
    private static final int CAPABILITY_WAKEUP = 1;
    /**
     * Registration provider table that isSmartDevicePaired queries for devices with the wakeup
     * capability.
     */
    private static final Uri LIVEWARE_REG_URI = Uri.withAppendedPath(
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration"), "devicecap");

    /**
     * Set only when onCreate runs without saved state; the first onResume uses it to pick the tab
     * from the intent and then clears it.
     */
    private boolean mAppNotStartedFromRecent;

    /**
     * Static, so isTabletMode answers without an instance; onCreate sets it from a resource each
     * time an activity is created.
     */
    private static boolean sTabletMode = false;

    /**
     * Id of the current view or index of the current tab.
     */
    private int mCurrentView = 0;

    /**
     * Restored from saved state; since onSaveInstanceState always stores true, any recreated
     * activity counts as an orientation change.
     */
    private boolean orientationChange = false;
    /**
     * When true, the next onResume picks the tab from the current intent and clears the flag.
     */
    private boolean newIntent = false;
    /**
     * Set by onNewIntent when the permission is missing, so onResume asks for it once the activity
     * is showing.
     */
    private boolean mShowDialog = false;
    private boolean mIsInMultiWindowMode;

    private TabLayout mTabLayout;
    private ViewPager mFragmentTabPager;
    private FragmentTabPagerAdapter mFragmentTabPagerAdapter;
    private final TabListener mTabChangeWatcher = new TabChangeWatcher();
    /**
     * One-shot flag from onRestoreInstanceState; PageChangeWatcher ignores one page selection
     * while it is set and then clears it.
     */
    private boolean mPositionSaver = false;

    /**
     * Kept static so each new accessibility toast cancels the one before it instead of queuing
     * behind it.
     */
    private static Toast sAccessibilityToast;
    private static boolean sAccessibilityEnabled = false;
    private Toolbar mToolbar;

    /**
     * Registered with the model in onCreate and removed in onDestroy; the old page is told first,
     * then the strip and pager move, then the new page is told.
     */
    private final class TabChangeWatcher implements TabListener {

        @Override
        public void selectedTabChanged(final UiDataModel.Tab oldSelectedTab, final UiDataModel.Tab newSelectedTab) {
            mFragmentTabPagerAdapter.getDeskClockFragment(oldSelectedTab).onPageUnselected();
            updateCurrentTab();
            mFragmentTabPagerAdapter.getDeskClockFragment(newSelectedTab).onPageSelected();
        }

    }

    private final class PageChangeWatcher implements android.support.v4.view.ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(final int state) {
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(final int position) {
            // A swipe marks the landed page as the selected tab; the stopwatch page is told it is
            // selected, while other pages get onPageUnselected unless they are in action mode.
            if (!mPositionSaver) {
                final ViewPagerFragment fragment = mFragmentTabPagerAdapter.getDeskClockFragment(position);
                // Enable the fragment as the selected tab.
                fragment.selectTab();

                if (fragment instanceof StopwatchFragment) {
                    fragment.onPageSelected();
                } else {
                    if (!fragment.isInActionMode()) {
                        fragment.onPageUnselected();
                    }
                }
            } else {
                // Consumes the suppression so only the first selection after a layout-direction
                // restore is skipped.
                mPositionSaver = false;
            }
        }

    }

    /**
     * @param intent Starting intent.
     * @return The id of the alarm to edit, or -1 if the intent does not request editing.
     */
    private static int checkIfEditAlarmApiAndGetId(final Intent intent) {
        // Returns an id only when both the edit action and the alarm item MIME type match. It then
        // rewrites the intent's type and action, so the same intent yields -1 on any later call.
        // Example: action EDIT_ALARM_ACTION, type alarm item, extra 7 gives 7, and the action
        // becomes SetAlarm.TAG. The same intent with no id extra gives -1, yet it is rewritten all
        // the same.
        int checkAlarmIdValue = -1;
        if (intent != null) {
            if (Alarms.EDIT_ALARM_ACTION.equals(intent.getAction())
                    && "vnd.android.cursor.item/alarms".equals(intent.getType())) {
                checkAlarmIdValue = intent.getIntExtra(Alarms.ALARM_ID_COLUMN_NAME, -1);
                intent.setType(null);
                intent.setAction(SetAlarm.TAG);
            }
        }
        return checkAlarmIdValue;
    }

    /**
     * Gets the selected fragment.
     * @return The fragment that is currently selected.
     * @throws IllegalStateException If a selected fragment could not be found.
     */
    private ViewPagerFragment getSelectedFragment() {
        // Linear scan that returns the first page reporting itself selected; the exception text
        // includes the model's selected tab to help match the two.
        for (int i = 0; i < mFragmentTabPagerAdapter.getCount(); i++) {
            final ViewPagerFragment deskClockFragment = mFragmentTabPagerAdapter.getDeskClockFragment(i);
            if (deskClockFragment.isTabSelected()) {
                return deskClockFragment;
            }
        }
        throw new IllegalStateException("Unable to locate selected fragment (" + UiDataModel.getUiDataModel()
                .getSelectedTab() + ")");
    }

    /**
     * Helper method that returns the data usage preference.
     * @param key The data usage preference key.
     * @return data usage preference value.
     */
    private boolean getSharedPreference(final String key) {
        final SharedPreferences sharedPref = getSharedPreferences(WorldClockFragment.PREF_MAIN_NAME,
                Context.MODE_PRIVATE);
        // A key not yet stored reads as false.
        return sharedPref.getBoolean(key, false);
    }

    public static boolean isAccessibilityEnabled() {
        return sAccessibilityEnabled;
    }

    /**
     * Verifies if Smart device is properly paired with the phone.
     * @param context Application context to use.
     * @return true when Smart device is properly paired with phone, else false.
     */
    public static boolean isSmartDevicePaired(final Context context) {
        final ContentResolver contentResolver = context.getContentResolver();

        boolean isSmartDevicePaired = false;
        Cursor cursor = null;
        try {
            // Any row whose capability column equals 1 (wakeup) counts as a paired device; no
            // cursor or no rows means not paired.
            cursor = contentResolver.query(LIVEWARE_REG_URI, null, CAPABILITY_COLUMN + "=?",
                    new String[] {
                        String.valueOf(CAPABILITY_WAKEUP)
                    }, null);

            if (cursor != null && cursor.moveToFirst()) {
                isSmartDevicePaired = true;
            }
        } catch (final SQLException e) {
            // The flag is only set after moveToFirst succeeds, so a query error returns false; the
            // finally block still closes any cursor.
            return isSmartDevicePaired;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isSmartDevicePaired;
    }

    public static boolean isTabletMode() {
        return sTabletMode;
    }

    private void requestForPermission() {
        // Looks up the dialog by tag so a second call while it is shown does nothing.
        final DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager()
                .findFragmentByTag(PermissionDialog.TAG);
        if (dialogFragment == null || !dialogFragment.isAdded()) {
            try {
                // With a rationale due, the user sees a dialog joining the general text and the
                // permission's own message, two line breaks apart. Otherwise the system prompt
                // appears at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_SMART_DEVICES)) {
                    PermissionDialog.newInstance(getString(R.string.permissions_description_dialog_text)
                            + System.lineSeparator() + System.lineSeparator() + PermissionUtils
                            .getPermissionMessage(this, READ_SMART_DEVICES))
                            .show(getSupportFragmentManager(), PermissionDialog.TAG);
                } else {
                    requestPermission();
                }
            } catch (IllegalArgumentException exception) {
                // If the permission lookup throws, the flow skips to the data-usage acceptance
                // screen.
                showPermissionAcceptedDialogIfNeeded();
            }
        }
    }

    /**
     * Selects correct tab according to starting intent
     */
    private void setTab() {
        // For setting alarms intent
        if (checkIfEditAlarmApiAndGetId(getIntent()) != -1) {
            // An edit-alarm intent wins over every other route. Because the check rewrites the
            // intent, a later resume with the same intent goes through setTabForAction and lands
            // on its component alias.
            UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.ALARMS);
        } else {
            setTabForAction();
        }
    }

    private void setTabForAction() {
        // A SHOW_* action takes precedence over the launched alias; an action or class name that
        // matches nothing leaves the model's tab unchanged.
        final String startAction = getIntent().getAction();
        if (Alarms.SHOW_TIMERS.equals(startAction)) {
            UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.TIMERS);
        } else if (Alarms.SHOW_STOPWATCH.equals(startAction)) {
            UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.STOPWATCH);
        } else if (Alarms.SHOW_CLOCK.equals(startAction)) {
            UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.CLOCKS);
        } else {
            // Select the tab from the launched activity alias
            switch (getIntent().getComponent().getClassName()) {
                case TIMER: {
                    UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.TIMERS);
                    break;
                }
                case STOP_WATCH: {
                    UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.STOPWATCH);
                    break;
                }
                case WORLD_CLOCK: {
                    UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.CLOCKS);
                    break;
                }
                case ALARM: {
                    UiDataModel.getUiDataModel().setSelectedTab(UiDataModel.Tab.ALARMS);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Does nothing unless accessibility was on when the activity was created. The Handler binds to
     * the calling thread's Looper, so callers need one. duration is a delay in milliseconds before
     * showing, not the toast length, which is always LENGTH_LONG. Example: 0 posts at once, 500
     * shows after half a second.
     */
    public static void showAccessibilityToast(final Context context, final String message, final int duration) {
        if (sAccessibilityEnabled) {
            final Handler handler = new Handler();

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (sAccessibilityToast != null) {
                        sAccessibilityToast.cancel();
                    }
                    sAccessibilityToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                    sAccessibilityToast.show();
                }
            };

            if (duration == 0) {
                handler.post(runnable);
            } else {
                handler.postDelayed(runnable, duration);
            }
        }
    }

    /**
     * Show permission accepted dialog if data usage is enabled and dont show again
     * is not checked.
     */
    private void showPermissionAcceptedDialogIfNeeded() {
        // Two gates: the configuration must ask for data usage to be shown, and the user must not
        // have ticked the remember option. The screen then asks for internet use for the weather
        // forecast.
        if (CustomizeConfig.getInstance().getShowDataUsage(this)) {
            if (!getSharedPreference("preference_RememberSelection")) {
                final Intent permissionAcceptanceIntent = PermissionAcceptanceActivity
                        .getPermissionAcceptanceIntent(this, new PermissionItem[] {
                            new PermissionItem(android.Manifest.permission.INTERNET,
                            getString(R.string.use_wifi_mobile_data_permission),
                            WeatherForecast.KEY_WEATHER_FORECAST)
                        }, getString(R.string.permission_description),
                        getString(R.string.alarm_tries_to_title));
                startActivity(permissionAcceptanceIntent);
            }
        }
    }

    /**
     * Two passes driven by the model's tab. The first selects the strip tab whose tag is that
     * enum, skipping one already selected so the listener is not fired again. The second moves the
     * pager to the first page that reports itself selected.
     */
    private void updateCurrentTab() {
        final UiDataModel.Tab selectedTab = UiDataModel.getUiDataModel().getSelectedTab();

        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null && tab.getTag() == selectedTab && !tab.isSelected()) {
                tab.select();
                break;
            }
        }

        for (int i = 0; i < mFragmentTabPagerAdapter.getCount(); i++) {
            if (mFragmentTabPagerAdapter.getDeskClockFragment(i).isTabSelected()
                    && mFragmentTabPager.getCurrentItem() != i) {
                mFragmentTabPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * Informs the current tab that its sub fragments need to be closed
     */
    public void closeSubFragments() {
        // Alarm pages get a back press, world clock pages close their sub fragment, and other tabs
        // are left as they are.
        switch (getCurrentTabEnum()) {
            case ALARMS:
                ((AlarmClockFragment) mFragmentTabPagerAdapter.getDeskClockFragment(UiDataModel.Tab.ALARMS.ordinal()))
                        .onBackPressed();
                break;
            case CLOCKS:
                ((WorldClockFragment) mFragmentTabPagerAdapter.getDeskClockFragment(UiDataModel.Tab.CLOCKS.ordinal()))
                        .closeSubFragment();
                break;
            default:
                break;
        }
    }

    /**
     * Gets the tab fragment that currently is active
     * @return Fragment currently shown
     */
    public Fragment getCurrentFragment() {
        // Uses the pager's current item, whereas getSelectedFragment relies on each page's own
        // selected state.
        return mFragmentTabPagerAdapter.getDeskClockFragment(mFragmentTabPager.getCurrentItem());
    }

    /**
     * Gets the tab enum of the currently active tab
     * @return Enum representing the tab currently active
     */
    public UiDataModel.Tab getCurrentTabEnum() {
        return UiDataModel.getUiDataModel().getTab(mFragmentTabPager.getCurrentItem());
    }

    public FragmentTabPagerAdapter getFragmentPageAdapter() {
        return mFragmentTabPagerAdapter;
    }

    @Override
    public void onBackPressed() {
        // On tablets the selected alarm or world clock page handles back first; a true return
        // means it was consumed and the activity stays.
        if (isTabletMode()) {
            final ViewPagerFragment fragment = getSelectedFragment();
            if ((fragment instanceof AlarmClockFragment)
                    && ((AlarmClockFragment) fragment).onBackPressed()) {
                return;
            }
            if ((fragment instanceof WorldClockFragment)
                    && ((WorldClockFragment) fragment).onBackPressed()) {
                return;
            }
        }
        // Any IllegalStateException from the default back handling is swallowed so back never ends
        // the activity with a crash.
        try {
            super.onBackPressed();
        } catch (final IllegalStateException e) {
            // Ignore exception
        }
    }

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        AccuWeatherBroker.setPartnerString("partner=PARTNER_ID");

        try {
            // A missing resource means phone mode; the static flag then serves isTabletMode for
            // all callers.
            if (getResources().getBoolean(R.bool.tablet_mode)) {
                sTabletMode = true;
            }
        } catch (final Resources.NotFoundException exception) {
            // It is phone mode if any exception is thrown.
            sTabletMode = false;
        }
        final AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        // A snapshot taken at creation; nothing in this class updates it later.
        sAccessibilityEnabled = (manager != null && manager.isEnabled());

        // The layout follows the multi-window state at creation; onMultiWindowModeChanged
        // recreates the activity on leaving that mode so the full-screen layout is inflated.
        mIsInMultiWindowMode = UiDataModel.getUiDataModel().isInMultiWindowMode(this);
        // Inflate the layout that contains one tab view and one pager view.
        if (mIsInMultiWindowMode) {
            setContentView(R.layout.main_multiwindow);
        } else {
            setContentView(R.layout.main);
        }
        // Zero means the theme gives no background resource, so the window background is left as
        // it is.
        final int windowBackDrawableRes = Alarms.getBackgroundDrawableResource(getTheme());
        if (windowBackDrawableRes != 0) {
            getWindow().setBackgroundDrawableResource(windowBackDrawableRes);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && windowBackDrawableRes != 0) {
            getWindow().setBackgroundDrawableResource(windowBackDrawableRes);
        }

        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // getColor returns an int, boxed to Integer here, so setTabTextColor takes its Integer
        // branch and sets the highlight color.
        final Integer localPrimaryColor = getResources().getColor(R.color.local_primary_color_light);
        final int tabCount = UiDataModel.getUiDataModel().getTabCount();
        final boolean showTabLabel = getResources().getBoolean(R.bool.showTabLabel);
        final boolean showTabHorizontally = getResources().getBoolean(R.bool.showTabHorizontally);

        // One strip tab per model tab, tagged with its enum so a tap maps straight back to the
        // model.
        for (int tabIndex = 0; tabIndex < tabCount; tabIndex++) {
            final UiDataModel.Tab tab = UiDataModel.getUiDataModel().getTab(tabIndex);
            final int labelResId = tab.getLabelResId();
            final TabLayout.Tab tabItem = mTabLayout.newTab()
                    .setTag(tab)
                    .setIcon(tab.getIconResId())
                    .setContentDescription(labelResId);

            // With labels shown, the icon moves into the label's TextView as a compound drawable,
            // at the start side when tabs are horizontal and on top otherwise.
            if (showTabLabel) {
                tabItem.setText(labelResId);
                tabItem.setCustomView(R.layout.tab_item);
                final TextView labelText = setTabTextColor(tabItem, localPrimaryColor);

                final Drawable tabIcon = tabItem.getIcon();
                if (showTabHorizontally) {
                    // Move the tab icon beside the label text.
                    tabItem.setIcon(null);
                    labelText.setCompoundDrawablesRelativeWithIntrinsicBounds(tabIcon, null, null, null);
                } else {
                    labelText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, tabIcon, null, null);
                }
            }
            mTabLayout.addTab(tabItem);
        }

        // Swipes reach PageChangeWatcher, while strip taps go through the model and
        // TabChangeWatcher.
        mFragmentTabPager = (ViewPager) this.findViewById(R.id.pager);
        mFragmentTabPager.setOffscreenPageLimit(OFF_SCREEN_PAGER_LIMIT);
        mFragmentTabPagerAdapter = new FragmentTabPagerAdapter(this);
        mFragmentTabPager.addOnPageChangeListener(new PageChangeWatcher());
        mFragmentTabPager.setAdapter(mFragmentTabPagerAdapter);
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only updates the model; the model's listener then moves the pager and notifies
                // the pages.
                UiDataModel.getUiDataModel().setSelectedTab((UiDataModel.Tab) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Setup listener to tab changes
        final UiDataModel model = UiDataModel.getUiDataModel();
        // Matched by removeTabListener in onDestroy so a destroyed activity gets no further tab
        // callbacks.
        model.addTabListener(mTabChangeWatcher);

        // Initialize Google analytics tracker.
        GaUtils.setupAnalytics(this);

        // Flags saved by onSaveInstanceState; on a recreate orientationChange is true, so the
        // check below does not mark the old intent as new.
        if (savedState != null) {
            newIntent = savedState.getBoolean(NEW_INTENT, false);
            orientationChange = savedState.getBoolean(ORIENTATION_CHANGE, false);
        }

        // A first creation from a non-MAIN action, such as a notification, is treated as a new
        // intent so onResume picks its tab.
        if (!orientationChange && !Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            newIntent = true;
            GaUtils.sendEvent(GaUtils.STARTING_APP_CATEGORY, GaUtils.STARTING_FROM_NOTIFICATION);
        }

        // Only a fresh start counts as a launch from the icon, picks the tab in onResume and runs
        // the permission flow.
        if (savedState == null) {
            mAppNotStartedFromRecent = true;
            GaUtils.sendEvent(GaUtils.STARTING_APP_CATEGORY, GaUtils.STARTING_FROM_ICON);
            if (PermissionUtils.isPermissionGranted(this, READ_SMART_DEVICES)) {
                showPermissionAcceptedDialogIfNeeded();
            } else {
                requestForPermission();
            }
        }
    }

    @Override
    protected void onDestroy() {
        final UiDataModel model = UiDataModel.getUiDataModel();
        model.removeTabListener(mTabChangeWatcher);
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // The model is updated on every call; the activity is recreated only when leaving
        // multi-window, while entering it keeps the current layout.
        UiDataModel.getUiDataModel().updateIsInMultiWindowMode(isInMultiWindowMode);
        if (mIsInMultiWindowMode != isInMultiWindowMode) {
            // Multi-window mode has changed
            mIsInMultiWindowMode = isInMultiWindowMode;
            if (!isInMultiWindowMode) {
                // if the multi-window mode changed from mutli mode to full screen
                // recreate so that we inflate the right layout
                recreate();
            }
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Closes any popup on the visible page before the new intent switches tabs.
        final ViewPagerFragment fragment = mFragmentTabPagerAdapter.getDeskClockFragment(mFragmentTabPager.getCurrentItem());
        if (fragment != null) {
            fragment.closePopupMenu();
        }
        GaUtils.sendEvent(GaUtils.STARTING_APP_CATEGORY, GaUtils.STARTING_FROM_ICON);
        newIntent = true;
        // setIntent makes getIntent in onResume return this intent; newIntent makes onResume pick
        // its tab.
        setIntent(intent);
        if (!PermissionUtils.isPermissionGranted(this, READ_SMART_DEVICES)) {
            mShowDialog = true;
        }

        super.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // The data-usage screen is offered whatever the result; on M and above the alarm page is
        // told to refresh its data.
        showPermissionAcceptedDialogIfNeeded();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            final ViewPagerFragment fragment = getSelectedFragment();
            if (fragment instanceof AlarmClockFragment) {
                final AlarmClockFragment alarmClockFragment = (AlarmClockFragment) fragment;
                alarmClockFragment.notifyDataSetChange();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull final Bundle savedState) {
        // Skip the next page selection when the layout direction is being switched
        mPositionSaver = UiDataModel.getUiDataModel().switchingLayoutDirection();
        newIntent = savedState.getBoolean(NEW_INTENT, false);
        orientationChange = savedState.getBoolean(ORIENTATION_CHANGE, false);
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Carries out the permission request that onNewIntent put off.
        if (mShowDialog) {
            mShowDialog = false;
            requestForPermission();
        }
        // On tablets a SHOW_* action closes open sub fragments before the tab is switched; either
        // branch picks the tab at most once per trigger.
        if (newIntent) {
            final String intentAction = getIntent().getAction();
            if (isTabletMode() && intentAction != null && intentAction.contains(SHOW_INTENTS)) {
                closeSubFragments();
            }
            newIntent = false;
            setTab();
        } else if (mAppNotStartedFromRecent) {
            // For setting alarms intent after pressing recent button
            setTab();
            mAppNotStartedFromRecent = false;
        }
        invalidateOptionsMenu();
        // Runs on every resume so the strip and pager always match the model, even when no tab was
        // picked above.
        updateCurrentTab();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedState) {
        // Always stores false and true, so a restored instance neither reprocesses its intent nor
        // treats a non-MAIN action as new in onCreate.
        savedState.putBoolean(NEW_INTENT, false);
        savedState.putBoolean(ORIENTATION_CHANGE, true);
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onToolbarVisibilityChange(final boolean toolbarVisibility) {
        // The toolbar and the tabs are shown alternately
        mToolbar.setVisibility(toolbarVisibility ? View.VISIBLE : View.GONE);
        mTabLayout.setVisibility(!toolbarVisibility ? View.VISIBLE : View.GONE);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Rebuilds the options menu whenever focus changes so its items match the current page.
        invalidateOptionsMenu();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void requestPermission() {
        // A SecurityException is only logged, leaving the permission ungranted.
        try {
            ActivityCompat.requestPermissions(this, new String[] {
                READ_SMART_DEVICES
            }, PERMISSION_REQUEST_CODE);
        } catch (final SecurityException e) {
            Log.w(e.getMessage());
        }
    }

    /**
     * enable tab-scrolling in view pager
     * @param enabled value
     * @param viewIndex id of the view or index of the tab being shown
     */
    public void setTabScrollingEnabled(final boolean enabled, final int viewIndex) {
        // mCurrentView records the last view id or tab index. Moving from the add-alarm view to
        // the world clock tab keeps scrolling off and keeps mCurrentView at VIEW_ADD_ALARM.
        // Example: with mCurrentView at 4, a call of (true, TAB_WORLD_CLOCK_INDEX) leaves
        // scrolling disabled. A later call of (true, TAB_ALARM_INDEX) enables it normally. A call
        // with the current index just applies enabled.
        boolean enableView = true;
        if (viewIndex != mCurrentView) {
            final int previousView = mCurrentView;
            mCurrentView = viewIndex;
            if (previousView == VIEW_ADD_ALARM && mCurrentView == TAB_WORLD_CLOCK_INDEX) {
                // Switching from the add alarm view to the world clock tab keeps scrolling disabled.
                mFragmentTabPager.setScrollingEnabled(false);
                enableView = false;
                mCurrentView = VIEW_ADD_ALARM;
            }
        }
        if (enableView) {
            mFragmentTabPager.setScrollingEnabled(enabled);
        }
    }

    /**
     * Sets the color of the label text of a tab.
     * @param tab The tab you would like the label to change.
     * @param color The color of the text. Can receive either a ColorStateList or
     * an Integer (color).
     * @return The TextView of the label. Useful in case you want to change the
     * drawable of the Tab.
     */
    public TextView setTabTextColor(final TabLayout.Tab tab, final Object color) {
        // An Integer sets the highlight color and a ColorStateList sets the text color; any other
        // type changes nothing. A tab with no custom view returns null.
        final View customView = tab.getCustomView();
        TextView textView = null;
        if (customView != null) {
            textView = (TextView) customView.findViewById(android.R.id.text1);
            if (color instanceof Integer) {
                textView.setHighlightColor((Integer) color);
            } else if (color instanceof ColorStateList) {
                textView.setTextColor((ColorStateList) color);
            }
        }
        return textView;
    }

    /**
     * Sets the visibility of all tab layouts.
     * @param isVisible the visibility of the tab layout
     */
    public void setTabsVisibility(boolean isVisible) {
        // INVISIBLE keeps the strip's space in the layout, unlike the GONE used in
        // onToolbarVisibilityChange.
        if (mTabLayout != null) {
            mTabLayout.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
