/*
 * Hosts the countdown-timer page: a static duration formatter on the abstract activity and the
 * nested TimerFragment, which drives the countdown UI, its recent-timers list and its link to
 * TimerService. All timer state lives in the process-wide static sTimer (mode, milliseconds left,
 * total milliseconds), while mFinishAt holds the local deadline in SystemClock.elapsedRealtime
 * milliseconds. TimerService pushes ticks into updateTime through the TimerSubscriber interface,
 * and broadcasts plus the activity's launch intent all pass through handleTimerIntent. Recent
 * durations persist in the "timer" SharedPreferences file under timer_history_1 to
 * timer_history_3, behind a placeholder entry at index 0 of mTimerHistory. Lifecycle order
 * matters: onCreate restores state, onCreateView inflates and binds, onStart registers the
 * receiver and binds again, onResume reconciles the mode and replays the activity intent, and
 * onStop unsubscribes, unbinds, unregisters and saves.
 */
package com.sonyericsson.organizer.timer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.MenuButtonFrameLayout;
import com.sonyericsson.organizer.OnScrollElevationChangeListener;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.ViewPagerFragment;
import com.sonyericsson.organizer.components.OnTimerTimePickedListener;
import com.sonyericsson.organizer.components.TimerCounter;
import com.sonyericsson.organizer.components.TimerTimePicker;
import com.sonyericsson.organizer.settings.OrganizerSettingsActivity;
import com.sonyericsson.organizer.timer.preference.TimerPrefsFragment;
import com.sonyericsson.organizer.utils.KeyboardUtils;
import com.sonyericsson.organizer.utils.Utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class TimerActivity extends AppCompatActivity {
    static final String TIMER_PACKAGE = "com.sonyericsson.organizer.timer";

    /**
     * Format the time duration and get it as a localized human readable format.
     *
     * @param context the application context for getting resources.
     * @param seconds the duration in seconds.
     * @return a localized human readable formatted time duration string.
     */
    public static String formatTime(Context context, long seconds) {
        // Passing a null locale makes the three-argument overload fall back to
        // Utils.getCurrentLocale, so callers get the app's current locale without looking it up.
        return formatTime(context, seconds, null);
    }

    /**
     * Format the time duration and get it as a localized human readable format.
     *
     * @param context the application context for getting resources.
     * @param seconds the duration in seconds.
     * @param locale  the locale for formatting, or null to use Utils.getCurrentLocale()
     * @return a localized human readable formatted time duration string.
     */
    public static String formatTime(Context context, long seconds, Locale locale) {
        // The chosen locale only affects how the numbers are written through NumberFormat; the
        // surrounding words come from the context's resources.
        Locale usedLocale = (locale == null ? Utils.getCurrentLocale(context) : locale);
        NumberFormat nf = NumberFormat.getInstance(usedLocale);
        // Splits the duration into an int array of hours, minutes and seconds, read by position
        // below.
        int[] units = Utils.hoursMinutesSeconds(seconds, TimeUnit.SECONDS, true);
        int hours = units[0];
        int minutes = units[1];
        int second = units[2];

        // Builds a three-bit mask, hours = 1, minutes = 2, seconds = 4, then subtracts one so the
        // seven non-empty combinations map to indices 0 to 6 of
        // R.array.timer_duration_history_label. For example 1 h 0 min 30 s gives 1 + 0 + 4 - 1 =
        // 4. A zero duration gives -1, so the method returns the empty string.
        int index = (hours > 0 ? 1 : 0) + (minutes > 0 ? 2 : 0) + (second > 0 ? 4 : 0) - 1;
        String result = "";
        if (index >= 0) {
            String h = "";
            if (hours > 0) {
                // A count of exactly one uses a fixed singular string with no number, while larger
                // counts pass the locale-formatted count into the plural string, so digits follow
                // the chosen locale.
                h = (hours == 1) ? context.getString(R.string.hour) : context.getString(
                        R.string.hours, nf.format(hours));
            }
            String m = "";
            if (minutes > 0) {
                m = (minutes == 1) ? context.getString(R.string.minute) : context.getString(
                        R.string.minutes, nf.format(minutes));
            }
            String s = "";
            if (second > 0) {
                // Seconds use Android quantity plurals rather than the singular/plural string pair
                // used for hours and minutes, so the resource system picks the grammatical form
                // for the count.
                s = context.getResources().getQuantityString(R.plurals.timer_seconds, second,
                        nf.format(second));
            }
            // Every format entry receives all three strings as positional arguments. Units that
            // are zero are passed as empty strings, and the entry picked by index decides which of
            // them actually appear.
            result = String.format(
                    context.getResources().getStringArray(R.array.timer_duration_history_label)[index]
                    , h, m, s);
            // Arabic-only adjustment keyed on the JVM default language, not on usedLocale: above
            // ten minutes the ar_minute word is swapped for ar_minutes. For example 11 minutes
            // triggers the swap, while exactly 10 does not.
            if (Locale.getDefault().getLanguage().equals("ar") && minutes > 10) {
                result = result.replace(context.getString(R.string.ar_minute),
                        context.getString(R.string.ar_minutes));
            }
        }
        return result;
    }

    /**
     * The timer tab's fragment. It listens to its own buttons and digit fields, receives countdown
     * ticks from TimerService as a TimerSubscriber, serves the menu-button popup and reacts to
     * history-list scrolling to toggle the header elevation.
     */
    public static class TimerFragment extends ViewPagerFragment implements View.OnClickListener,
            TimerSubscriber, MenuButtonFrameLayout.MenuPicker, OnScrollElevationChangeListener.Callback {

        /**
         * Stored in sTimer.mMode. RESET is the initial value, RUNNING means a countdown is active,
         * STOP means paused, and the EXPIRE variants record how the deadline passed. Most branches
         * in this class switch on this value.
         */
        public enum TimerMode {
            RUNNING,
            STOP,
            STOP_FROM_NOTIFICATION,
            RESET,
            EXPIRE,
            EXPIRE_ON_SCREEN_OFF,
            EXPIRE_WHILE_IN_CALL
        }

        public static final String TIMER_HISTORY_ = "timer_history_";
        public static final String TIMER_IS_UP = "TIMER_IS_UP";

        public static final String TAG = TimerFragment.class.getSimpleName();

        /**
         * Period in milliseconds of the java.util.Timer that refreshes the overtime label after
         * expiry, so the display updates about twenty times a second.
         */
        public static final int TIMER_TASK_PERIOD = 50;

        /**
         * Counts the placeholder at index 0 of mTimerHistory, so at most three real durations are
         * kept and stored, under timer_history_1 to timer_history_3.
         */
        public static final int MAX_HISTORY_SIZE = 4;
        public static final int MILLISECONDS_CONVERT = 1000;
        public static final int MAX_MINUTE_IN_HOUR = 60;
        public static final int MAX_SECOND_IN_MINUTE = 60;
        public static final int MAX_SINGLE_DIGIT_VALUE = 10;

        public static final String RESUME_TIMER = "com.sonyericsson.organizer.timer.action.RESUME_TIMER";
        public static final String TIMER_ADD_ONE_MINUTE =
                "com.sonyericsson.organizer.timer.action.TIMER_ADD_ONE_MINUTE";
        public static final String TIMER_EXPIRED = "com.sonyericsson.organizer.timer.action.TIMER_EXPIRED";
        public static final String TIMER_STOP = "timer_stop";
        public static final String TIMER_STOP_FROM_NOTIFICATION =
                "com.sonyericsson.organizer.timer.action.TIMER_STOP_FROM_NOTIFICATION";

        // String arguments for saving state
        public static final String KEY_SHOW_TIME_PICKER_DIALOG = "key_show_time_pickerdialog";
        public static final String KEY_TIME_PICKER_HOURS = "key_timer_picker_hours";
        public static final String KEY_TIME_PICKER_MINUTES = "key_timer_picker_minutes";
        public static final String KEY_TIME_PICKER_SECONDS = "key_timer_picker_seconds";
        public static final String KEY_TIMER_DELETE_HISTORY = "key_timer_delete_history";

        private static final int MAX_MIN_SEC = 59;
        private static final int MAX_HOURS = 23;
        /**
         * Tolerance in milliseconds between the service-reported time left and the local deadline
         * mFinishAt. A larger drift makes updateTime move mFinishAt to match the service.
         */
        private static final long MAX_TIMER_ERROR = 100;
        /**
         * Delay before the history adapter is refreshed after a tap toggles a delete selection,
         * letting the tap's own view updates finish first.
         */
        private static final long NOTIFY_DATA_SET_CHANGE_DELAY = 250;
        /**
         * Name of the SharedPreferences file shared by history, ringtone and time-left data.
         * writeSharedPreferences clears it except for the ringtone and history keys.
         */
        public static final String SHARE_PREF = "timer";
        public static final String SHARE_PREF_RINGTONE = "ringtone";
        public static final String PREFS_LEFT_TIME = "LeftTime";
        public static final String PREFS_TOTAL_TIME = "TotalTime";

        /*
         * Message extra of a start timer request that asks to set or show the timer
         * instead of starting it.
         */
        private static final String TIMER_SHORTCUT = ".timerShortcutSetTimeOrShowTimer";
        /**
         * Saved-state keys. TIMER_EXPIRING_TIME is also read from the "timer" preferences file in
         * onCreate when there is no saved state.
         */
        private static final String EXPIRED_TIMER_TIME = "expiredTimerTime";
        private static final String SHOULD_SET_TIME = "shouldSetTime";
        private static final String TIMER_EXPIRING_TIME = "timerExpiringTime";
        /**
         * Request code matched in onActivityResult to accept a ringtone picker result.
         */
        private static final int REQCODE_RINGTONE_PICKER = 0;

        /**
         * Seconds used when a START_TIMER intent carries no AlarmClock.EXTRA_LENGTH extra.
         */
        private static final int DEFAULT_TIMER_TIME = 30;
        /**
         * Two-digit zero-padding pattern, so a value of 5 is written as "05" by the DecimalFormat
         * instances below.
         */
        private static final String TIME_DECIMAL_FORMAT_PATTERN = "00";
        /**
         * Index of the first real history entry; index 0 holds the placeholder inserted by
         * triggerRecyclerViewHeaderInsertion.
         */
        private static final int FIRST_ITEM_POSITION = 1;

        /**
         * Single timer state shared by every TimerFragment in the process, including one hosted in
         * the full-screen alert. It outlives fragment instances, which is why onCreate restores it
         * from preferences only when it is not running.
         */
        public static final Timer sTimer = new Timer();

        /**
         * Set by setTimerTurnedOffFromFullScreen when the timer is dismissed or its alarm stopped
         * from the alert screen. onStart consumes it by re-saving times, and resetTimer and
         * onStart clear it.
         */
        private static boolean sTimerTurnedOffFromFullScreen = false;

        private Uri mRingtoneUri;
        public AlertDialog mTimerHistoryDialog;
        /**
         * Kept false from view creation until the end of onResume, so updateAccessibilityString
         * does not announce a pending talkback message while the page is still being built.
         */
        private boolean mIsToastAllowed = false;
        /**
         * Announcement text built by the public setTimer. mTriggerTalkbackEvent is a one-shot flag
         * that showAccessibilityToast clears after speaking it once.
         */
        private String mTalkback = "";
        private boolean mTriggerTalkbackEvent = false;

        private PopupMenu mPopup;
        /**
         * Bound service reference set in onServiceConnected and cleared on disconnect.
         * startTimerService checks it to choose between starting-and-binding and reusing the
         * connection.
         */
        TimerService mTimerService;
        private View mTimerView;
        private View mExpiredTimeContainer;

        private EditText mTimerHours;
        private EditText mTimerMinutes;
        private EditText mTimerSeconds;
        private TextView mTimerHrsMinDivider;
        private TextView mTimerMinSecDivider;
        private RecyclerView mRecyclerHistoryList;
        private Button mBtnSetStartStopTime;
        private Button mBtnResetOrAddTime;
        private TimerCounter mAnalogTimer;

        private TextView mDeleteMenuTextView;

        /**
         * Expected expiry time on the SystemClock.elapsedRealtime clock. timeLeft subtracts the
         * current clock from it, and it is sent to TimerService and kept in the saved state.
         */
        private long mFinishAt = 0;
        /**
         * Set true right before each bindService call and false in onStop, so a connection that
         * completes after onStop does not subscribe the fragment or the analog counter.
         */
        private boolean mRequestBind = false;
        /**
         * Set when setUserVisibleHint(true) arrives before an activity is attached. onCreateView
         * then adds the keyboard listener, but only for the regular layout.
         */
        private boolean mAddKeyboardListenerOnActivityAvailable;
        private View mTimerAccessibilityView;
        /**
         * True once the countdown has reached zero. onCreateView and onStart derive it from the
         * mode, updateTime sets it, pauseTimer clears it, and it is saved across recreation.
         */
        boolean mTimerIsUp;
        /**
         * When non-null, pauseTimer cancels this PendingIntent through AlarmManager on its expired
         * path.
         */
        private static PendingIntent mIntent = null;
        private TextView mTimerExpired;
        /**
         * Background ticker that runs only while the timer is past its deadline.
         * startUpdateExpiredTimer creates it and stopUpdateExpiredTimer cancels it and drops the
         * reference.
         */
        private java.util.Timer mUpdateExpiredTimer;

        private String mTimerDismissText;
        /**
         * When true and no resumable time is entered, updateButtonStatus labels the start button
         * "set time". hideKeyboard and the expired path of pauseTimer set it, and the keyboard
         * listener sets it to the inverse of keyboard visibility.
         */
        private boolean mShouldSetTime;
        /**
         * Durations in seconds, newest first after the placeholder at index 0. The backup copy
         * feeds snackbar undo, and the delete list holds selected durations by value, not by
         * position.
         */
        private ArrayList<Long> mTimerHistory = new ArrayList<>();
        private ArrayList<Long> mTimerHistoryBackup = new ArrayList<>();
        private ArrayList<Long> mTimerDeleteList = new ArrayList<>();
        private ActionMode mActionMode;
        private LinearLayoutManager mLinearLayoutManager;

        private HistoryAdapter mHistoryAdapter;
        /**
         * Current picker dialog, re-attached in onResume by its fragment tag after recreation and
         * cleared when the user picks, cancels or the state is saved.
         */
        private TimerTimePicker mTimePickerDialog = null;

        // Tells if the user has selected a valid timer.
        private boolean mValidTimerPick = false;
        /**
         * Last multi-window state seen by onMultiWindowModeChanged. It starts false, so a first
         * callback reporting false changes nothing.
         */
        private boolean mIsInMultiWindowMode;
        /**
         * Last visible height measured by the keyboard listener, used to skip relayout when the
         * height has not changed.
         */
        private int mScreenVisibleHeight;
        /**
         * Locale captured in onCreate and used for digit formatting and by HistoryAdapter, so text
         * keeps one locale for the fragment's lifetime.
         */
        private Locale mLocale;

        public TimerFragment() {
            // Ties this fragment to the timers tab of the view pager through
            // UiDataModel.Tab.TIMERS.
            super(UiDataModel.Tab.TIMERS);
        }

        private ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Ignores connections that arrive once the fragment no longer wants them. If the
                // service is already counting and the timer was not reset, it subscribes both the
                // fragment and the analog counter, passing -1 rather than mFinishAt, and forces
                // the mode back to RUNNING. This overrides a STOP that onCreate derived from
                // preferences.
                if (mRequestBind) {
                    mTimerService = ((TimerService.TimerServiceBinder)service).getTimerService();
                    if (mTimerService.isRunning() && sTimer.mMode != TimerMode.RESET) {
                        mTimerService.subscribeForTime(TimerFragment.this, -1);
                        mTimerService.subscribeForTime(mAnalogTimer, -1);
                        sTimer.mMode = TimerMode.RUNNING;
                    }
                    // Clearing the flag makes later reconnections of the same binding a no-op
                    // until the next explicit bind.
                    mRequestBind = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mTimerService = null;
            }
        };

        private BroadcastReceiver mTimerIntentsBroadcastHandler = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Routes every registered broadcast through the same switch used for the
                // activity's own launch intent. The receiver is registered in onStart and
                // unregistered in onStop.
                handleTimerIntent(intent);
            }
        };

        @Override
        public void onCreate(Bundle bundle) {
            // With saved state, restores dialog and deadline flags. Otherwise, if the shared timer
            // is not running, it reloads time left and total time from preferences.
            super.onCreate(bundle);
            if (bundle != null) {
                mTimerIsUp = bundle.getBoolean(TIMER_IS_UP);
                // The picker is only reshown in phone landscape, the only saved-state case where
                // this restore path uses it. Otherwise any leftover picker fragment is removed so
                // it does not reappear over directly editable fields.
                if (Boolean.valueOf(bundle.getBoolean(KEY_SHOW_TIME_PICKER_DIALOG, false))
                        && (Utils.isPhoneLandscape(getActivity()))) {
                    showTimePickerDialog(
                            bundle.getInt(KEY_TIME_PICKER_HOURS, 0),
                            bundle.getInt(KEY_TIME_PICKER_MINUTES, 0),
                            bundle.getInt(KEY_TIME_PICKER_SECONDS, 0));
                } else {
                    removeExistingTimePickerDialog();
                }
                mShouldSetTime = bundle.getBoolean(SHOULD_SET_TIME, false);
                mFinishAt = bundle.getLong(TIMER_EXPIRING_TIME, 0);
            } else if (sTimer.mMode != TimerMode.RUNNING) {
                SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences(
                        SHARE_PREF, 0);

                // Restores both values into the shared timer. A fresh Timer starts in RESET, so
                // restored times sit there until a mode change below or the service connection
                // promotes them.
                sTimer.setFromMillis(prefs.getLong(PREFS_LEFT_TIME, 0), prefs.getLong(PREFS_TOTAL_TIME, 0));
                mFinishAt = prefs.getLong(TIMER_EXPIRING_TIME, 0);

                // Only a nonzero total in STOP or one of the EXPIRE modes becomes STOP, since
                // RUNNING is excluded by the enclosing branch and RESET and STOP_FROM_NOTIFICATION
                // are excluded here. For example, a brand-new process with a stored total stays in
                // RESET.
                if (sTimer.totalMillis() != 0 &&
                        sTimer.mMode != TimerMode.STOP_FROM_NOTIFICATION &&
                        sTimer.mMode != TimerMode.RESET) {
                    sTimer.mMode = TimerMode.STOP;
                }
            }
            // Read once here, so locale changes only take effect after the fragment is recreated.
            mLocale = Utils.getCurrentLocale(getContext());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            Context appContext = getActivity().getApplicationContext();
            boolean isFullScreenActivity = isInFullScreenActivity();
            LayoutInflater themedInflater = Alarms.getDeviceDefaultInflater(getActivity());

            // Three layouts: the expired-timer layout inside the full-screen alert, a compact one
            // in multi-window, and the regular one. Only the regular layout registers the deferred
            // keyboard listener, since only that listener moves the buttons above the keyboard.
            if (isFullScreenActivity) {
                mTimerView = themedInflater.inflate(R.layout.expired_timer_full_screen, container,
                        false);
            } else if (Utils.isInMultiWindowMode(getActivity())) {
                mTimerView = themedInflater.inflate(R.layout.timer_multiwindow, container, false);
            } else {
                mTimerView = themedInflater.inflate(R.layout.timer, container, false);
                if (mAddKeyboardListenerOnActivityAvailable) {
                    KeyboardUtils.addKeyboardToggleListener(getActivity(), mKeyboardListener);
                }
            }

            mTimerAccessibilityView = mTimerView.findViewById(R.id.labelHours);

            // A RUNNING timer leaves the flag untouched, because it may already have been set by
            // updateTime before recreation.
            if (sTimer.mMode == TimerMode.EXPIRE) {
                mTimerIsUp = true;
            } else if (sTimer.mMode != TimerMode.RUNNING) {
                mTimerIsUp = false;
            }
            mIsToastAllowed = false;

            // The recent-timers list only exists outside the full-screen alert, so
            // mRecyclerHistoryList and mHistoryAdapter stay null there.
            if (!isFullScreenActivity) {
                populateTimerHistory(bundle);
            }

            mAnalogTimer = (TimerCounter)mTimerView.findViewById(R.id.timer_countdown);
            mBtnSetStartStopTime = (Button)mTimerView.findViewById(R.id.timer_left_button);
            mBtnResetOrAddTime = (Button)mTimerView.findViewById(R.id.timer_right_button);

            // Tablets in landscape shrink the analog counter and scale both button text sizes by
            // 0.9 to fit the wider layout.
            if (AlarmUtil.isDeviceTablet(appContext) && Utils.isWindowLandscape(appContext)) {
                Utils.adjustLayoutParams(appContext, mAnalogTimer, 0.9f, 0.8f);
                mBtnSetStartStopTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Utils.adjustDimen(appContext, mBtnSetStartStopTime.getTextSize(), 0.9f));
                mBtnResetOrAddTime.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        Utils.adjustDimen(appContext, mBtnResetOrAddTime.getTextSize(), 0.9f));
            }
            mBtnSetStartStopTime.setOnClickListener(this);
            mBtnResetOrAddTime.setOnClickListener(this);

            // Bind to the TimerService for updates.
            Intent intent = new Intent(appContext, TimerService.class);
            // Must precede bindService so onServiceConnected accepts this connection. onStart
            // binds again, and the flag guards against acting twice.
            mRequestBind = true;
            appContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            initDigitalTimer();
            // In RESET, shows the smaller of time left and total as both current and total time.
            // For example left 90000 ms and total 60000 ms shows 60000 ms. Going through setTimer
            // also marks a valid pick and saves preferences.
            if (sTimer.mMode == TimerMode.RESET) {
                setTimer((sTimer.millisLeft() > sTimer.totalMillis() ? sTimer.totalMillis() :
                                sTimer.millisLeft()), sTimer.totalMillis(), TimeUnit.MILLISECONDS);
            }

            // On tablets, an expired timer closes any sub-fragments the Organizer activity has
            // open so the timer view is shown.
            if (sTimer.hasExpired() && Organizer.isTabletMode()) {
                ((Organizer)getActivity()).closeSubFragments();
            }
            ImageButton searchBar = (ImageButton)mTimerView.findViewById(R.id.searchButton);
            if (searchBar != null) {
                searchBar.setVisibility(View.GONE);
            }

            // populateTimerHistory marks action mode when the saved state held a delete selection,
            // and this re-enters delete mode with that selection.
            if (mRecyclerHistoryList != null && isInActionMode()) {
                startDeleteMode();
            }
            // Cached so updateTime can compare the button text without reading resources from its
            // calling thread.
            mTimerDismissText = getString(R.string.timer_dismiss);
            return mTimerView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Both buttons stay disabled while the delete action mode is active, and
            // updateButtonStatus keeps that rule later.
            setButtonsEnabled(!isInActionMode());
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Must be called for onCreateOptionsMenu to be invoked in the multi-window and
            // phone-landscape layouts.
            setHasOptionsMenu(true);
            super.onActivityCreated(savedInstanceState);

            // In the full-screen alert with accessibility on, announces the overtime label that
            // initDigitalTimer filled in during view creation.
            if (Organizer.isAccessibilityEnabled() && isInFullScreenActivity()) {
                String timerExpired = String.format(Locale.getDefault(),
                        getString(R.string.accessibility_timer_expired_before),
                        mTimerExpired.getText());
                Organizer.showAccessibilityToast(getActivity(), timerExpired, 1000);
            }
        }

        private void initDigitalTimer() {
            // Keeps the soft keyboard hidden when the window opens. It only appears on explicit
            // requests such as showKeyboard.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mTimerHours = (EditText)mTimerView.findViewById(R.id.timerHours);
            mTimerMinutes = (EditText)mTimerView.findViewById(R.id.timerMinutes);
            mTimerSeconds = (EditText)mTimerView.findViewById(R.id.timerSeconds);
            mTimerHrsMinDivider = (TextView)mTimerView.findViewById(R.id.hrsMinDivider);
            mTimerMinSecDivider = (TextView)mTimerView.findViewById(R.id.minSecDivider);
            // With no transformation method the fields show their digits exactly as typed. The
            // dividers get the visible-password input type.
            mTimerHours.setTransformationMethod(null);
            mTimerMinutes.setTransformationMethod(null);
            mTimerSeconds.setTransformationMethod(null);
            mTimerHrsMinDivider.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mTimerMinSecDivider.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            mExpiredTimeContainer =
                    mTimerView.findViewById(R.id.expired_time_container);
            mTimerExpired = (TextView)mTimerView.findViewById(R.id.timerExpired);

            // An already expired timer shows the overtime label and a zeroed display straight
            // away.
            if (sTimer.hasExpired()) {
                regulateExpiredTimeLabel();
                setDigitalTimer(0);
            }

            // Two entry modes. In multi-window or phone landscape the fields are not focusable and
            // any tap opens the picker through onClick. Otherwise the fields are edited in place,
            // with text watchers, focus handling and a forward focus cycle of hours, minutes,
            // seconds, hours.
            if (isTimePickerDialogInUse()) {
                mTimerHours.setFocusable(false);
                mTimerHours.setOnClickListener(this);
                mTimerMinutes.setFocusable(false);
                mTimerMinutes.setOnClickListener(this);
                mTimerSeconds.setFocusable(false);
                mTimerSeconds.setOnClickListener(this);
                mTimerHrsMinDivider.setOnClickListener(this);
                mTimerMinSecDivider.setOnClickListener(this);
            } else {
                DigitalTimerFocusAndTextChangedListener digitalTimerFocusAndTextChangedListener =
                        new DigitalTimerFocusAndTextChangedListener();

                mTimerHours.setOnClickListener(digitalTimerFocusAndTextChangedListener);
                mTimerMinutes.setOnClickListener(digitalTimerFocusAndTextChangedListener);
                mTimerSeconds.setOnClickListener(digitalTimerFocusAndTextChangedListener);
                mTimerHrsMinDivider.setOnClickListener(null);
                mTimerMinSecDivider.setOnClickListener(null);
                mTimerHours.setNextFocusForwardId(R.id.timerMinutes);
                mTimerMinutes.setNextFocusForwardId(R.id.timerSeconds);
                mTimerSeconds.setNextFocusForwardId(R.id.timerHours);

                mTimerHours.addTextChangedListener(new TimerTextWatcher(mTimerHours));
                mTimerHours.setOnFocusChangeListener(digitalTimerFocusAndTextChangedListener);
                // Keystroke click sounds are muted on all three fields.
                mTimerHours.setSoundEffectsEnabled(false);

                mTimerMinutes.addTextChangedListener(new TimerTextWatcher(mTimerMinutes));
                mTimerMinutes.setOnFocusChangeListener(digitalTimerFocusAndTextChangedListener);
                mTimerMinutes.setSoundEffectsEnabled(false);

                mTimerSeconds.addTextChangedListener(new TimerTextWatcher(mTimerSeconds));
                mTimerSeconds.setOnFocusChangeListener(digitalTimerFocusAndTextChangedListener);
                mTimerSeconds.setSoundEffectsEnabled(false);
            }
        }

        /**
         * Decides between picker-dialog entry and in-place editing. It returns false while
         * detached, so callers then take the in-place path.
         */
        private boolean isTimePickerDialogInUse() {
            FragmentActivity activity = getActivity();
            return activity != null && (Utils.isInMultiWindowMode(activity)
                    || Utils.isPhoneLandscape(activity));
        }

        /**
         * Wires tap, long-press and checkbox callbacks on the adapter. Call only after
         * mHistoryAdapter is created.
         */
        private void addHistoryAdapterListeners() {
            addHistoryAdapterClickListener();
            addHistoryAdapterLongClickListener();
            addHistoryAdapterCheckChangedListener();
        }

        private void addHistoryAdapterClickListener() {
            mHistoryAdapter.setOnItemClickListener(new HistoryAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, long historyItemDuration) {
                    // Delegates to onHistoryItemClick, which either loads the duration or toggles
                    // it for deletion depending on action mode.
                    onHistoryItemClick(historyItemDuration);
                }
            });
        }

        private void addHistoryAdapterCheckChangedListener() {
            mHistoryAdapter
                    .setOnCheckChangedListener(new HistoryAdapter.OnCheckChangedListener() {
                @Override
                public void onCheckChanged(View view, long id, int position, boolean isChecked) {
                    // Checking adds the duration once. Unchecking is only handled while action
                    // mode is active; the long id is boxed, so remove works by value, and an
                    // emptied selection ends the mode unless the RecyclerView is in the middle of
                    // a layout pass.
                    if (isChecked) {
                        if (!mTimerDeleteList.contains(id)) {
                            mTimerDeleteList.add(id);
                            setDeletePickerText();
                        }
                    } else if (mActionMode != null && mTimerDeleteList != null) {
                        mTimerDeleteList.remove(id);
                        setDeletePickerText();
                        if (mTimerDeleteList.isEmpty() &&
                                !mRecyclerHistoryList.isComputingLayout()) {
                            mActionMode.finish();
                        }
                    }
                }
            });
        }

        private void addHistoryAdapterLongClickListener() {
            mHistoryAdapter.setOnLongItemClickListener(
                    new HistoryAdapter.OnItemLongClickListener() {
                @Override
                public void onItemLongClicked(
                        View view, int position, long id) {
                    // A long-press outside action mode starts delete mode and preselects the
                    // pressed duration. A long-press during action mode ends it.
                    if (mActionMode == null) {
                        if (!mTimerHistory.isEmpty()) {
                            startDeleteMode();
                            mTimerDeleteList.add(id);
                            setDeletePickerText();
                            mHistoryAdapter.notifyDataSetChanged();
                        }
                    } else {
                        mActionMode.finish();
                    }
                }
            });
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handles the options menu shown in multi-window and phone landscape. The menu-button
            // popup in showPopup repeats the same delete and settings actions.
            switch (item.getItemId()) {
                case R.id.menu_timer_delete:
                    startDeleteMode();
                    break;
                case R.id.menu_timer_settings:
                    Intent settingsIntent = new Intent()
                            .setClass(getActivity(), OrganizerSettingsActivity.class);
                    settingsIntent.putExtra("fragmentToStart", TimerPrefsFragment.TAG);
                    startActivity(settingsIntent);
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        void startDeleteMode() {
            // The delete list is only replaced when entering action mode fresh, so a selection
            // restored from saved state survives the call from onCreateView.
            if (!isInActionMode()) {
                setIsInActionMode(true);
                mTimerDeleteList = new ArrayList<>();
            }
            if (Utils.getSupportActionBar(getActivity()) != null) {
                setActivityTabsVisibility(false);
            }
            // Starts the action mode on the activity's toolbar, then hands the shared delete list
            // to the adapter so checkboxes reflect it, and disables time entry and both buttons.
            mActionMode = ((Toolbar)getActivity().findViewById(R.id.toolbar))
                    .startActionMode(mDeleteTimerActionMode);
            mHistoryAdapter.setHistoryDeleteList(mTimerDeleteList);
            mHistoryAdapter.notifyDataSetChanged();
            setMenuButtonVisibility(View.GONE);
            setDigitalTimerEnabled(false);
            setButtonsEnabled(!isInActionMode());
        }

        /**
         * True when the three fields sum above zero. Empty or unparsable fields count as 0, so
         * all-empty fields mean no time entered.
         */
        private boolean isTimeEntered() {
            return parseEditTextStringToInt(mTimerHours)
                    + parseEditTextStringToInt(mTimerMinutes)
                    + parseEditTextStringToInt(mTimerSeconds) > 0;
        }

        /**
         * An empty field throws NumberFormatException and is read as 0 with a logged warning
         * rather than failing.
         */
        private int parseEditTextStringToInt(EditText editText) {
            int value;
            try {
                value = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                Log.w(TAG, "Error parsing \"" + editText.getText() + "\"");
                value = 0;
            }
            return value;
        }

        private void setMainTimeText(int... timeArgs) {
            int hours, minutes, seconds;
            // Exactly three arguments are used as given. Any other count derives the display from
            // sTimer, and in RESET with less than 1 ms left it shows the total instead. For
            // example left 0 and total 90000 ms shows 00:01:30.
            if (timeArgs.length != 3) {
                long timeToSet =
                        (sTimer.millisLeft() < 1 && sTimer.mMode == TimerMode.RESET) ? sTimer.totalMillis() :
                                sTimer.millisLeft();
                int[] time = Utils.hoursMinutesSeconds(timeToSet,
                        TimeUnit.MILLISECONDS, false);
                hours = time[0];
                minutes = time[1];
                seconds = time[2];
            } else {
                hours = timeArgs[0];
                minutes = timeArgs[1];
                seconds = timeArgs[2];
            }
            // Null checks cover calls made before initDigitalTimer has looked up the fields.
            if (mTimerHours != null) {
                mTimerHours.setText(Utils.getFormattedTimeUnit(mLocale, hours));
            }
            if (mTimerMinutes != null) {
                mTimerMinutes.setText(Utils.getFormattedTimeUnit(mLocale, minutes));
            }
            if (mTimerSeconds != null) {
                mTimerSeconds.setText(Utils.getFormattedTimeUnit(mLocale, seconds));
            }
        }

        private void populateTimerHistory(Bundle savedInstanceState) {
            // Loads saved history first so the adapter is built on the current list.
            readStoredHistory();
            mRecyclerHistoryList =
                    (RecyclerView)mTimerView.findViewById(R.id.timer_history_recycler_list);
            if (mRecyclerHistoryList != null) {
                if (savedInstanceState != null) {
                    long[] longArray = savedInstanceState.getLongArray(KEY_TIMER_DELETE_HISTORY);

                    // A present array means delete mode was active when state was saved. An empty
                    // array still sets action mode, but keeps the current delete list.
                    if (longArray != null) {
                        setIsInActionMode(true);
                        if (longArray.length != 0) {
                            mTimerDeleteList = new ArrayList<>();
                            for (long aLongArray : longArray) {
                                mTimerDeleteList.add(aLongArray);
                            }
                        }
                    }
                }
                mHistoryAdapter = new HistoryAdapter(mTimerHistory, this, mLocale);
                // Recent timers are only tappable while the timer is reset or was stopped from the
                // notification.
                setRecentTimersEnabled(sTimer.mMode == TimerMode.RESET ||
                        sTimer.mMode == TimerMode.STOP_FROM_NOTIFICATION);
                mRecyclerHistoryList.setAdapter(mHistoryAdapter);
                mLinearLayoutManager = new LinearLayoutManager(getContext());
                mRecyclerHistoryList.setLayoutManager(mLinearLayoutManager);
                mRecyclerHistoryList.addOnScrollListener(new OnScrollElevationChangeListener(this,
                        mLinearLayoutManager));
                addHistoryAdapterListeners();
                updateTimerHistoryList();
            }
        }

        private void readStoredHistory() {
            // Rebuilds the list as the placeholder at index 0 followed by stored keys 1 to 3. It
            // stops at the first missing key, so with keys 1 and 3 stored but 2 missing only key 1
            // is read.
            SharedPreferences pref = getActivity().getApplicationContext()
                    .getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            mTimerHistory.clear();
            triggerRecyclerViewHeaderInsertion();
            for (int i = 1; i < MAX_HISTORY_SIZE; i++) {
                String histTimer = TIMER_HISTORY_ + i;
                // A missing key returns the default -1, which ends the loop. A stored value of
                // exactly -1 would end it the same way.
                if (-1 == addRecentTimerFromPrefs(pref, histTimer, i, -1)) {
                    break;
                }
            }
        }

        private long addRecentTimerFromPrefs(SharedPreferences prefs, String histTimer,
                int location, long defaultValue) {
            // Adds only a stored value that differs from the default. Because the caller stops at
            // the first gap, location always equals the current size and the add appends.
            long resultTimer = prefs.getLong(histTimer, defaultValue);

            if (resultTimer != defaultValue) {
                mTimerHistory.add(location, resultTimer);
            }

            return resultTimer;
        }

        /**
         * The newest entry goes to position 1, after the header. When the list grows past
         * MAX_HISTORY_SIZE, the last entry is dropped, and it is also dropped from the delete
         * selection. A value already present is moved to the front instead of being duplicated;
         * the header's value at index 0 does not count.
         */
        private void addRecentTimer(long newTimer) {
            // lastIndexOf below FIRST_ITEM_POSITION means the value is absent or matches only the
            // placeholder at index 0.
            if (mTimerHistory.lastIndexOf(newTimer) < FIRST_ITEM_POSITION) {
                mTimerHistory.add(FIRST_ITEM_POSITION, newTimer);
                if (mTimerHistory.size() > MAX_HISTORY_SIZE) {
                    long droppedTimer = mTimerHistory.get(mTimerHistory.size() - 1);
                    mTimerHistory.remove(MAX_HISTORY_SIZE);
                    // droppedTimer is a long, so this boxes it and removes by value, not by index.
                    mTimerDeleteList.remove(droppedTimer);
                }
            } else if (mTimerHistory.lastIndexOf(newTimer) > 0) {
                mTimerHistory.remove(mTimerHistory.lastIndexOf(newTimer));
                mTimerHistory.add(FIRST_ITEM_POSITION, newTimer);
            }
        }

        public void writeSharedPreferences() {
            // clear() empties the whole "timer" file, including the left and total time written by
            // saveTimerToPreferences and the stored deadline, keeping only the ringtone read just
            // before it and the history. The times return the next time saveTimerToPreferences
            // runs.
            SharedPreferences pref = getActivity().getApplicationContext()
                    .getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
            String ringtone = pref.getString(SHARE_PREF_RINGTONE, null);
            SharedPreferences.Editor prefsEditor = pref.edit();
            prefsEditor.clear();
            prefsEditor.putString(SHARE_PREF_RINGTONE, ringtone);
            // Writes positions 1 onward under their own index, so the stored key numbers match
            // list positions. Keys beyond the current size stay removed by clear().
            for (int i = 1; i < mTimerHistory.size(); i++) {
                prefsEditor.putLong(TIMER_HISTORY_ + i, mTimerHistory.get(i));
            }
            prefsEditor.apply();
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            // The keyboard listener is active only while the timer page is visible. If there is no
            // activity yet, registration is deferred to onCreateView.
            super.setUserVisibleHint(isVisibleToUser);
            FragmentActivity activity = getActivity();
            if (isVisibleToUser) {
                if (activity != null) {
                    KeyboardUtils.addKeyboardToggleListener(activity, mKeyboardListener);
                } else {
                    mAddKeyboardListenerOnActivityAvailable = true;
                }
            } else {
                KeyboardUtils.removeKeyboardToggleListener(mKeyboardListener);
            }
        }

        /**
         * The count includes the placeholder, so a list with no stored durations reports 1.
         */
        public int getTimerHistoryCount() {
            return mTimerHistory != null ? mTimerHistory.size() : 0;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                    case REQCODE_RINGTONE_PICKER:
                        // Stores the picked ringtone URI under the "ringtone" key, the one key
                        // writeSharedPreferences preserves. A cancelled pick or a null URI changes
                        // nothing.
                        Uri ringTone = data
                                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                        if (ringTone != null) {
                            mRingtoneUri = ringTone;

                            SharedPreferences.Editor prefsEditor = getActivity().
                                    getApplicationContext().getSharedPreferences(
                                    SHARE_PREF,
                                    Context.MODE_PRIVATE).edit();
                            prefsEditor.putString(SHARE_PREF_RINGTONE, mRingtoneUri.toString());
                            prefsEditor.apply();
                        }
                        break;
                    default:
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The digit fields and dividers only reach here in picker mode, where a tap opens the
            // picker starting at 0:00:00.
            switch (view.getId()) {
                case R.id.timerHours:
                case R.id.hrsMinDivider:
                case R.id.timerMinutes:
                case R.id.minSecDivider:
                case R.id.timerSeconds:
                    showTimePickerDialog(0, 0, 0);
                    break;
                case R.id.timer_right_button:
                    // In the full-screen alert the activity is finished first, and the rest of the
                    // branch still runs on the shared timer.
                    if (isInFullScreenActivity()) {
                        Activity activity = getActivity();
                        activity.finish();
                    }
                    // While running, the extra minute is requested by broadcast. In an expired
                    // mode the timer is restarted with a fresh minute and no history entry. From
                    // STOP or RESET the button resets.
                    if (sTimer.mMode != TimerMode.STOP && sTimer.mMode != TimerMode.RESET) {
                        if (sTimer.mMode == TimerMode.RUNNING) {
                            Intent i = new Intent(TIMER_ADD_ONE_MINUTE);
                            getContext().sendBroadcast(i);
                        } else {
                            pauseTimer();
                            setTimer(1L, TimeUnit.MINUTES);
                            startTimer(false);
                        }
                    } else {
                        resetTimer();
                    }
                    mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                    updateButtonStatus();
                    break;
                case R.id.timer_left_button:
                    hideKeyboard();
                    // From STOP, the button resumes. If nothing is left it reloads the entered
                    // fields, and it resumes without adding history. Fields summing to zero leave
                    // everything unchanged.
                    if (sTimer.mMode == TimerMode.STOP) {
                        if (calculateTimeSeconds() == 0) {
                            break;
                        }
                        if (sTimer.millisLeft() == 0) {
                            setTimer(calculateTimeSeconds(), TimeUnit.SECONDS);
                        }
                        startTimer(false);
                    } else if (sTimer.mMode == TimerMode.RESET) {
                        stopTimerService();
                        if (calculateTimeSeconds() == 0) {
                            if (Utils.isPhonePortrait(getActivity())
                                    && !Utils.isInMultiWindowMode(getActivity())) {
                                mTimerMinutes.requestFocus();
                                showKeyboard(getContext());
                            } else {
                                showTimePickerDialog(0, 0, 0);
                            }
                        } else {
                            hideKeyboard();
                            setTimer(calculateTimeSeconds(), TimeUnit.SECONDS);
                            clearFocusForTimer();
                            startTimer(true);
                        }
                    } else {
                        // From RUNNING or an expired mode, the button pauses or dismisses. EXPIRE
                        // first becomes RESET with a zero total so pauseTimer's expired path keeps
                        // RESET, and the times are saved afterwards.
                        if (sTimer.mMode == TimerMode.EXPIRE) {
                            sTimer.setTotalMillis(0);
                            sTimer.mMode = TimerMode.RESET;
                        }
                        pauseTimer();
                        sTimer.saveTimerToPreferences(getContext());
                    }
                    updateButtonStatus();
                    // The overtime label stays visible only when the click left the timer in
                    // RESET.
                    if (sTimer.mMode != TimerMode.RESET) {
                        mTimerExpired.setVisibility(View.INVISIBLE);
                    }
                    // Clearing from the alert screen also dismisses it, flagging
                    // sTimerTurnedOffFromFullScreen and finishing the activity.
                    if (isInFullScreenActivity()) {
                        dismissTimerFromExternalScreen();
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleTimerIntent(Intent intent) {
            // Shared by the broadcast receiver and onResume, which passes the activity's launch
            // intent. Actions are rewritten in place so replaying the same launch intent on a
            // later onResume neither starts the timer again nor reopens the prompt.
            if (intent.getAction() != null) {
                switch (intent.getAction()) {
                    case Alarms.START_TIMER:
                        // A START_TIMER carrying the shortcut message means set or show rather
                        // than start. It becomes SHOW_TIMERS, and only a reset timer is cleared to
                        // zero and prompted for input.
                        if (TIMER_SHORTCUT.equals(
                                intent.getStringExtra(AlarmClock.EXTRA_MESSAGE))) {
                            intent.setAction(Alarms.SHOW_TIMERS);
                            intent.removeExtra(AlarmClock.EXTRA_MESSAGE);
                            if (sTimer.mMode == TimerMode.RESET) {
                                setTimer(0L, TimeUnit.SECONDS);
                                regulateExpiredTimeLabel();
                                mTimerMinutes.requestFocus();
                                if (isTimePickerDialogInUse()) {
                                    showTimePickerDialog(0, 0, 0);
                                    break;
                                }
                                // The keyboard request is posted to the minutes field so it runs
                                // after the focus change takes effect.
                                mTimerMinutes.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showKeyboard(getContext());
                                    }
                                });
                            }
                            break;
                        }
                        // The AlarmClock length extra is an int in seconds. Without it the timer
                        // is set to DEFAULT_TIMER_TIME, 30 seconds. ACTION_MAIN then falls to
                        // refreshTimer on later passes.
                        setTimer(intent.getIntExtra(AlarmClock.EXTRA_LENGTH,
                                DEFAULT_TIMER_TIME), TimeUnit.SECONDS);
                        intent.setAction(Intent.ACTION_MAIN);
                        startTimer(true);
                        break;
                    case RESUME_TIMER:
                        // Restarts from the current time left without adding history, so a paused
                        // deadline is corrected by startAnalogTimer.
                        startTimer(false);
                        break;
                    case TIMER_ADD_ONE_MINUTE:
                        // The alert screen just closes on this action.
                        if (isInFullScreenActivity()) {
                            getActivity().finish();
                            break;
                        }
                        // Before the local deadline passes, this branch only stops the analog
                        // counter and hides the overtime label; it adds no time itself.
                        if (!timeExpired()) {
                            mAnalogTimer.stop();
                            mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                            break;
                        }
                        // After the deadline, unless already reset, the timer restarts with one
                        // minute and no history entry.
                        if (sTimer.mMode != TimerMode.RESET) {
                            pauseTimer();
                            setTimer(1L, TimeUnit.MINUTES);
                            startTimer(false);
                            mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                            updateButtonStatus();
                        }
                        break;
                    case Alarms.RESET_TIMER:
                        resetTimer();
                        break;
                    case Alarms.STOP_TIMER:
                        pauseTimer();
                        break;
                    case TIMER_STOP_FROM_NOTIFICATION:
                        // An expired timer is dismissed fully, while a running one is just paused.
                        // Either way the times are saved.
                        if (sTimer.hasExpired()) {
                            dismissTimerFromExternalScreen();
                        } else {
                            pauseTimer();
                        }
                        sTimer.saveTimerToPreferences(getContext());
                        break;
                    // Show-timers requests only need the page on screen, so nothing changes beyond
                    // the final button update.
                    case Alarms.SHOW_TIMERS:
                    case Alarms.SYSTEM_SHOW_TIMERS:
                        break;
                    case Alarms.DELETE_TIMER:
                        clearAllTimers();
                        break;
                    case TIMER_EXPIRED:
                        // A non-idle call state records EXPIRE_WHILE_IN_CALL instead of EXPIRE,
                        // and onResume and onStart treat the two differently.
                        if (!Utils.isCallStateIdle(getContext())) {
                            sTimer.mMode = TimerMode.EXPIRE_WHILE_IN_CALL;
                            break;
                        }
                        sTimer.mMode = TimerMode.EXPIRE;
                        break;
                    default:
                        refreshTimer();
                        break;
                }
            } else {
                refreshTimer();
            }
            // Every path, including unknown actions, finishes by syncing the button labels and
            // enabled state with the new mode.
            updateButtonStatus();
        }

        private void refreshTimer() {
            // Only a running, unexpired timer is resynced: startTimer(false) recomputes mFinishAt
            // from the time left and resubscribes to the service.
            if (sTimer.mMode == TimerMode.RUNNING && !sTimer.hasExpired()) {
                mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                startTimer(false);
            }
        }

        private void pauseTimer() {
            // The branch uses the local deadline, not sTimer.hasExpired. Before the deadline it
            // pauses normally and freezes both displays at the current time left.
            if (!timeExpired()) {
                sTimer.mMode = TimerMode.STOP;
                mTimerService.pause();
                mAnalogTimer.stop();
                setDigitalTimer(sTimer.millisLeft());
            } else {
                // Past the deadline, EXPIRE gets a zero total and any mode except
                // EXPIRE_WHILE_IN_CALL or STOP becomes RESET. Modes still not RESET also get a
                // zero total. For example an expired RUNNING timer becomes RESET with its total
                // kept.
                if (sTimer.mMode == TimerMode.EXPIRE) {
                    sTimer.setTotalMillis(0);
                }
                if (sTimer.mMode != TimerMode.EXPIRE_WHILE_IN_CALL && sTimer.mMode != TimerMode.STOP) {
                    sTimer.mMode = TimerMode.RESET;
                }
                setRecentTimersEnabled(true);
                if (sTimer.mMode != TimerMode.RESET) {
                    sTimer.setTotalMillis(0);
                }
                mTimerIsUp = false;
                stopTimerService();
                // The analog counter is reset only when the timer went RESET with negative time
                // left, otherwise it is frozen.
                if (sTimer.mMode == TimerMode.RESET && sTimer.hasExpired()) {
                    mAnalogTimer.reset();
                } else {
                    mAnalogTimer.stop();
                }
                if (mIntent != null) {
                    AlarmManager alarmManager =
                            (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(mIntent);
                }
                // Re-enables and unfocuses the digit fields, stops the overtime ticker, and sets
                // mShouldSetTime so the start button can show "set time".
                mTimerHours.setEnabled(true);
                mTimerMinutes.setEnabled(true);
                mTimerSeconds.setEnabled(true);
                mTimerHours.clearFocus();
                mTimerMinutes.clearFocus();
                mTimerSeconds.clearFocus();
                stopUpdateExpiredTimer();
                mShouldSetTime = true;
            }
        }

        private void resetTimer() {
            // Mode goes to RESET before setTimer so later button updates see a reset timer. The
            // zero time also zeroes the total and saves it.
            sTimer.mMode = TimerMode.RESET;
            setRecentTimersEnabled(true);
            setTimer(0L, TimeUnit.SECONDS);
            stopUpdateExpiredTimer();
            mTimerExpired.setVisibility(View.INVISIBLE);
            if (sTimerTurnedOffFromFullScreen) {
                sTimerTurnedOffFromFullScreen = false;
            }
            stopTimerService();
        }

        @Override
        public void updateTime(boolean hasExpired, long millisLeft) {
            // Records the service's time left first, so the UI code below and sTimer.hasExpired
            // read the new value. UI changes are posted through runOnUiThread.
            sTimer.setMillisLeft(millisLeft);
            // Outside the alert screen, an expired tick starts the overtime ticker and switches
            // the start button to Dismiss, skipping the post when it already says Dismiss.
            if (hasExpired && !isInFullScreenActivity()) {
                startUpdateExpiredTimer();
                final boolean isDismissButton =
                        mBtnSetStartStopTime.getText().toString().equals(mTimerDismissText);
                if (getActivity() != null && !isDismissButton) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBtnSetStartStopTime.setText(mTimerDismissText);
                        }
                    });
                }
            } else {
                if (sTimer.mMode == TimerMode.RUNNING) {
                    long current = SystemClock.elapsedRealtime();
                    // diff compares the deadline implied by this tick with mFinishAt. For example
                    // with mFinishAt at 10000, now at 5000 and 5300 ms left, diff is 300, above
                    // MAX_TIMER_ERROR, so mFinishAt moves to 10300.
                    long diff = Math.abs((current + millisLeft) - mFinishAt);
                    // Zero or negative time left marks the timer as up and starts the overtime
                    // ticker before the deadline check matters.
                    if (millisLeft <= 0) {
                        mTimerIsUp = true;
                        startUpdateExpiredTimer();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mBtnSetStartStopTime.setText(R.string.timer_dismiss);
                                }
                            });
                        }
                    } else if (diff > MAX_TIMER_ERROR) {
                        mFinishAt = millisLeft + current;
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateButtonStatus();
                                }
                            });
                        }
                    }
                }
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads sTimer.millisLeft at run time rather than the tick's value, so
                            // it shows the latest time even if posted late.
                            setDigitalTimer(sTimer.millisLeft());
                        }
                    });
                }
            }
            updateAccessibilityString();
        }

        public void updateAccessibilityString() {
            // Skipped while detached. With accessibility on, the hours field carries "hh:mm:ss" or
            // a not-set message as its content description. The pending talkback toast is shown
            // only after onResume has allowed it.
            if (getActivity() != null) {
                if (Organizer.isAccessibilityEnabled()) {
                    String timerLabel = wrapTimeLabel(mTimerHours.getText().toString()) + ":" +
                            wrapTimeLabel(mTimerMinutes.getText().toString()) + ":" +
                            wrapTimeLabel(mTimerSeconds.getText().toString());

                    mTimerAccessibilityView.setContentDescription(
                            !isTimeEntered() ? getString(R.string.accessibility_timer_not_set) :
                                    timerLabel);
                }
                if (mIsToastAllowed) {
                    showAccessibilityToast();
                }
            }
        }

        private String wrapTimeLabel(String label) {
            // Pads a single character with a leading zero after Integer.parseInt, which also
            // accepts non-ASCII Unicode digits and writes them back as ASCII. For example "5"
            // becomes "05".
            return !TextUtils.isEmpty(label) && label.length() < 2
                    ? "0" + Integer.parseInt(label) : label;
        }

        /**
         * Called when we're no longer visible to the user.
         */
        @Override
        public void onStop() {
            // Marks the shared timer not visible and releases listeners in order: service
            // subscriptions first, then the binding and the receiver registered in onStart.
            // Finally it stops the ticker and saves times so a new instance can restore them.
            super.onStop();
            sTimer.setNotVisible();
            mAnalogTimer.onStop();
            if (mTimerHistoryDialog != null) {
                mTimerHistoryDialog.dismiss();
                mTimerHistoryDialog = null;
            }
            if (mTimerService != null) {
                mTimerService.unsubscribeForTime(this);
                mTimerService.unsubscribeForTime(mAnalogTimer);
            }
            // When the alert screen goes to the background during a call, the alarm service is
            // stopped and sTimerTurnedOffFromFullScreen is flagged.
            if (isInFullScreenActivity()
                    && !Utils.isCallStateIdle(getContext())) {
                stopAlarm();
            }
            /*
             * We unbind on stop, since there's no point in receiving updates if we don't show them.
             */
            mRequestBind = false;
            getActivity().getApplicationContext().unbindService(mServiceConnection);
            getActivity().unregisterReceiver(mTimerIntentsBroadcastHandler);
            hideKeyboard();
            stopUpdateExpiredTimer();
            sTimer.saveTimerToPreferences(getContext());
        }

        private void setButtonEnabled(Button button, boolean isEnabled) {
            button.setEnabled(isEnabled);
            button.setClickable(isEnabled);
            // Disabled buttons are drawn at 0.38 alpha. enableTimeAdding uses the same value when
            // it toggles the add-minute button.
            button.setAlpha(isEnabled ? 1.0f : 0.38f);
        }

        private void setButtonsEnabled(boolean isEnabled) {
            setButtonEnabled(mBtnSetStartStopTime, isEnabled);
            setButtonEnabled(mBtnResetOrAddTime, isEnabled);
        }

        /**
         * Called when we're being shown to the user.
         */
        @Override
        public void onStart() {
            super.onStart();

            // After a dismissal from the alert screen, the current values are written back and
            // saved once, then the flag is cleared.
            if (sTimerTurnedOffFromFullScreen) {
                sTimer.setFromMillis(sTimer.millisLeft(), sTimer.totalMillis());
                sTimer.saveTimerToPreferences(getContext());
                sTimerTurnedOffFromFullScreen = false;
            }

            // Expired modes show a zero display and restart the overtime ticker whenever the page
            // returns.
            if (sTimer.mMode == TimerMode.EXPIRE ||
                    sTimer.mMode == TimerMode.EXPIRE_WHILE_IN_CALL) {
                mTimerIsUp = true;
                setDigitalTimer(0);
                startUpdateExpiredTimer();
            }

            if (sTimer.mMode != TimerMode.RUNNING) {
                mTimerIsUp = false;
            }

            // Bind to the TimerService for updates.
            Intent intent = new Intent(getActivity().getApplicationContext(), TimerService.class);
            mRequestBind = true;
            getActivity().getApplicationContext()
                    .bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

            // A paused timer freezes both the analog and digital displays at its time left.
            if (sTimer.mMode == TimerMode.STOP) {
                mAnalogTimer.pause(sTimer.millisLeft());
                setDigitalTimer(sTimer.millisLeft());
            }
            if (sTimer.mMode == TimerMode.RESET) {
                // The analog counter is cleared only when both times are zero, so a reset timer
                // that still holds a duration keeps its dial.
                if (sTimer.millisLeft() == 0 &&
                        sTimer.totalMillis() == 0) {
                    mAnalogTimer.reset();
                }
                regulateExpiredTimeLabel();
                setMainTimeText();
                setRecentTimersEnabled(true);
            }
            updateAccessibilityString();
            // Registration here pairs with the unregister in onStop.
            registerTimerReceiver();
            updateButtonStatus();
            regulateExpiredTimeLabel();
            pauseMainTimerUi();
        }

        private void correctTimeAfterPause() {
            // Moves the deadline forward by the time spent paused. For example a deadline of
            // T+30000, paused at T+10000 with 20000 ms left and resumed at T+25000: timeLeft is
            // 5000, so the deadline grows by 15000 to T+45000, exactly now plus 20000. The unary
            // plus signs change nothing.
            mFinishAt = +(+mFinishAt + Math.abs(timeLeft() - sTimer.millisLeft()));
        }

        private void registerTimerReceiver() {
            // Listens for every timer action that handleTimerIntent treats specially, except the
            // two show-timers actions.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Alarms.START_TIMER);
            filter.addAction(Alarms.STOP_TIMER);
            filter.addAction(Alarms.DELETE_TIMER);
            filter.addAction(Alarms.RESET_TIMER);
            filter.addAction(TIMER_EXPIRED);
            filter.addAction(RESUME_TIMER);
            filter.addAction(TIMER_ADD_ONE_MINUTE);
            filter.addAction(TIMER_STOP_FROM_NOTIFICATION);
            getActivity().
                    registerReceiver(mTimerIntentsBroadcastHandler, filter);
        }

        /**
         * Called when the timer page is no longer selected.
         */
        @Override
        public void onPageUnselected() {
            // Leaving the timer tab hides the keyboard and ends any delete action mode.
            if (getActivity() != null) {
                hideKeyboard();
                if (mActionMode != null) {
                    mActionMode.finish();
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Marks the shared timer visible, the counterpart of setNotVisible in onStop.
            sTimer.setIsVisible();
            hideKeyboard();
            clearFocusForTimer();
            FragmentManager fragmentManager = getFragmentManager();
            // After recreation, the picker dialog fragment is found by the tag used in
            // showTimePickerDialog so later saves and picks still reach it.
            Fragment dialog = fragmentManager.findFragmentByTag("TimerTimePickerDialog");

            if (mTimePickerDialog == null && dialog != null) {
                mTimePickerDialog = (TimerTimePicker)dialog;
            }
            // History is re-read on each resume so changes written while the page was away are
            // shown.
            readStoredHistory();
            updateTimerHistoryList();
            switch (sTimer.mMode) {
                case RUNNING:
                    // A running timer whose deadline already passed resumes the overtime ticker;
                    // otherwise the overtime area is hidden. Either way the deadline is recomputed
                    // from the time left.
                    if (timeExpired()) {
                        startUpdateExpiredTimer();
                    } else {
                        mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                    }
                    startAnalogTimer();
                    break;
                case STOP:
                    mAnalogTimer.pause(sTimer.millisLeft());
                    break;
                // A stop from the notification is finished here: dismiss, refresh the display and
                // label, pause, then force RESET and stop the service.
                case STOP_FROM_NOTIFICATION:
                    dismissTimerFromExternalScreen();
                    setMainTimeText();
                    regulateExpiredTimeLabel();
                    pauseMainTimerUi();
                    pauseTimer();
                    sTimer.mMode = TimerMode.RESET;
                    stopTimerService();
                    break;
                case RESET:
                    regulateExpiredTimeLabel();
                    pauseMainTimerUi();
                    break;
                case EXPIRE:
                    // An EXPIRE timer gets a zero total, saved at once, and its display refreshed.
                    mAnalogTimer.stop();
                    sTimer.setTotalMillis(0);
                    sTimer.saveTimerToPreferences(getContext());
                    regulateExpiredTimeLabel();
                    setMainTimeText();
                    break;
                case EXPIRE_WHILE_IN_CALL:
                    // The time left during a call is shown once, and the mode then becomes RESET.
                    setDigitalTimer(sTimer.millisLeft());
                    sTimer.mMode = TimerMode.RESET;
                    break;
                case EXPIRE_ON_SCREEN_OFF:
                    // Only a timer at exactly 0 ms left is handled. The alert-screen flag decides
                    // between a full pause and setting zero time.
                    if (sTimer.millisLeft() == 0) {
                        if (sTimerTurnedOffFromFullScreen) {
                            regulateExpiredTimeLabel();
                            pauseTimer();
                        } else {
                            setTimer(0, TimeUnit.SECONDS);
                        }
                    }
                    break;
                default:
                    // Every TimerMode constant has its own case, so this only triggers if a new
                    // constant is added without handling.
                    throw new IllegalStateException("Unsupported timer mode: " + sTimer.mMode);
            }

            updateButtonStatus();
            // The activity's launch intent is replayed after the mode reconciliation above, so its
            // action sees the settled state.
            handleTimerIntent(getActivity().getIntent());
            mIsToastAllowed = true;
        }

        /**
         * Selects the whole text of the focused digit field, so the next keystroke replaces it.
         * Focus on any other view is ignored.
         */
        private void selectFocusedField(Activity activity) {
            View view = null;
            if (activity != null) {
                view = activity.getCurrentFocus();
            }
            if (view != null) {
                switch (view.getId()) {
                    case R.id.timerSeconds:
                    case R.id.timerMinutes:
                    case R.id.timerHours:
                        ((EditText) view).selectAll();
                        break;
                }
            }
        }

        @Override
        public void onScrollElevationChanged(boolean applyElevation) {
            final View activity = getActivity().
                    findViewById(R.id.timer_container);
            if (activity != null) {
                final View dividerLine =
                        activity.findViewById(R.id.divider_line);
                if (dividerLine != null) {
                    Resources resources = getResources();
                    // Scrolled content raises the timer container and hides the divider line. At
                    // the top the divider returns and the elevation is 0.
                    final float elevationValue = applyElevation ?
                            resources.getDimension(R.dimen.container_elevation) : 0;
                    final int visibility =
                            applyElevation ? View.GONE : View.VISIBLE;

                    activity.setElevation(elevationValue);
                    dividerLine.setVisibility(visibility);

                }
            }
        }

        @Override
        public void onMultiWindowModeChanged(boolean multiWindowMode) {
            super.onMultiWindowModeChanged(multiWindowMode);
            // Only a change is handled. Leaving multi-window recreates the activity, because the
            // layout and the entry mode are chosen when the view is inflated.
            if (mIsInMultiWindowMode != multiWindowMode) {
                mIsInMultiWindowMode = multiWindowMode;
                if (!multiWindowMode) {
                    getActivity().recreate();
                }
            }
        }

        /**
         * Called to save fragment's state when a new instance may be created.
         *
         * @param outState is the Bundle where the state is saved.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (outState != null) {
                // An open picker records its current values and is then dropped. onCreate only
                // reshows it in phone landscape.
                if (mTimePickerDialog != null) {
                    outState.putBoolean(KEY_SHOW_TIME_PICKER_DIALOG, true);
                    outState.putInt(KEY_TIME_PICKER_HOURS, mTimePickerDialog.getHours());
                    outState.putInt(KEY_TIME_PICKER_MINUTES, mTimePickerDialog.getMinutes());
                    outState.putInt(KEY_TIME_PICKER_SECONDS, mTimePickerDialog.getSeconds());
                    mTimePickerDialog = null;
                }
                outState.putBoolean(TIMER_IS_UP, mTimerIsUp);
                outState.putBoolean(SHOULD_SET_TIME, mShouldSetTime);
                if (mTimerExpired != null) {
                    outState.putString(EXPIRED_TIMER_TIME, mTimerExpired.getText().toString());
                }
                outState.putLong(TIMER_EXPIRING_TIME, mFinishAt);
                // The delete selection is saved only while action mode is active.
                // populateTimerHistory treats the array's presence as that signal.
                if (mActionMode != null) {
                    long[] deleteIds = new long[mTimerDeleteList.size()];
                    for (int i = 0; i < mTimerDeleteList.size(); i++) {
                        deleteIds[i] = mTimerDeleteList.get(i);
                    }
                    outState.putLongArray(KEY_TIMER_DELETE_HISTORY, deleteIds);
                }
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The toolbar menu is only built in multi-window or phone landscape. The delete item
            // shows when stored durations exist, and is enabled only in RESET or
            // STOP_FROM_NOTIFICATION.
            if (Utils.isInMultiWindowMode(getActivity())
                    || Utils.isPhoneLandscape(getActivity())) {
                menu.clear();
                inflater.inflate(R.menu.timer_options_menu, menu);
                if (getActivity() != null) {
                    if (mRecyclerHistoryList != null && mTimerHistory.size() != FIRST_ITEM_POSITION) {
                        if (sTimer.mMode == TimerMode.RESET ||
                                sTimer.mMode == TimerMode.STOP_FROM_NOTIFICATION) {
                            MenuItem menuItem = menu.findItem(R.id.menu_timer_delete);
                            menuItem.setVisible(true);
                            menuItem.setEnabled(true);
                        } else {
                            MenuItem menuItem = menu.findItem(R.id.menu_timer_delete);
                            menuItem.setVisible(true);
                            menuItem.setEnabled(false);
                        }
                    } else {
                        MenuItem menuItem = menu.findItem(R.id.menu_timer_delete);
                        menuItem.setVisible(false);
                    }
                }
            }
        }

        /**
         * Used to clean references
         */
        @Override
        public void onDestroyView() {
            // Releases the analog counter and empties the history list. readStoredHistory fills it
            // again from preferences on the next resume or view creation.
            mAnalogTimer.recycle();
            mTimerHistory.clear();
            super.onDestroyView();
        }

        /**
         * Used to close popup menu to prevent leaks
         */
        @Override
        public void onDestroy() {
            closePopupMenu();
            super.onDestroy();
        }

        private boolean isInFullScreenActivity() {
            // Tells whether the host is the full-screen expired-timer alert rather than the main
            // Organizer activity.
            return TimerAlertFullScreen.isInstance(getActivity());
        }

        public void startTimer(boolean addToHistory) {
            // History is added only after a fresh setTimer, which sets mValidTimerPick, so
            // resuming a paused timer does not add it again. The recorded duration is the time
            // left, truncated to seconds.
            if (mValidTimerPick) {
                if (addToHistory) {
                    addRecentTimer(sTimer.toSeconds());
                    updateAccessibilityString();
                }
                writeSharedPreferences();
                if (mRecyclerHistoryList != null) {
                    updateTimerHistoryList();
                }
                mValidTimerPick = false;
            }
            setRecentTimersEnabled(false);
            // Order matters: startAnalogTimer checks for STOP to decide between correcting and
            // recomputing mFinishAt, and startTimerService sends that deadline, so the mode
            // becomes RUNNING only afterwards.
            startAnalogTimer();
            startTimerService();
            sTimer.mMode = TimerMode.RUNNING;
            setDigitalTimerEnabled(false);
        }

        private void showAccessibilityToast() {
            if (mTriggerTalkbackEvent) {
                mTriggerTalkbackEvent = false;
                Organizer.showAccessibilityToast(getActivity(), mTalkback, 1000);
            }
        }

        private void clearAllTimers() {
            // Empties history and storage, then restores the placeholder so index 0 stays
            // reserved.
            mTimerHistory.clear();
            writeSharedPreferences();
            triggerRecyclerViewHeaderInsertion();
            updateTimerHistoryList();
        }

        private void notifyDataSetChangedDelayed() {
            // new Handler() uses the calling thread's looper, the UI thread for click callbacks,
            // and runs the refresh after 250 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mHistoryAdapter.notifyDataSetChanged();
                }
            }, NOTIFY_DATA_SET_CHANGE_DELAY);
        }

        private long hoursCorrection(long hours) {
            // Hours above 23 become 23 when minutes or seconds are set, and exactly 24 otherwise.
            // For example "30:00:00" gives 24 h, while "30:05:00" gives 23:05.
            if (hours > MAX_HOURS) {
                if (0 + parseEditTextStringToInt(mTimerMinutes) +
                        parseEditTextStringToInt(mTimerSeconds) > 0) {
                    hours = MAX_HOURS;
                } else {
                    hours = 24;
                }
            }
            return hours;
        }

        private void setTimerExpiredLabel(String expiredTimeFormatted) {
            // The visible text and the spoken description carry the same formatted overtime.
            mTimerExpired.setText(expiredTimeFormatted);
            String description = String.format(Locale.getDefault(),
                    getString(R.string.accessibility_timer_expired_before),
                    expiredTimeFormatted);
            mTimerExpired.setContentDescription(description);
        }

        private void clearFocusForTimer() {
            if (mTimerHours != null && mTimerMinutes != null && mTimerSeconds != null) {
                mTimerHours.clearFocus();
                mTimerMinutes.clearFocus();
                mTimerSeconds.clearFocus();
            }
        }

        private void updateButtonStatus() {
            // Skipped when the fragment is not added, since it reads resources.
            if (isAdded()) {
                // RUNNING and expired modes: the left button shows Pause only for a running,
                // unexpired timer outside the alert screen, otherwise Dismiss. The right button
                // adds a minute, and the digit fields are locked.
                if (sTimer.mMode != TimerMode.STOP && sTimer.mMode != TimerMode.RESET) {
                    if (sTimer.mMode == TimerMode.RUNNING && !isInFullScreenActivity() && !timeExpired()) {
                        mBtnSetStartStopTime.setText(R.string.timer_pause);
                    } else {
                        mBtnSetStartStopTime.setText(R.string.timer_dismiss);
                    }
                    setButtonEnabled(mBtnSetStartStopTime, true);
                    mBtnResetOrAddTime.setText(R.string.add_minute);
                    setDigitalTimerEnabled(false);
                } else if (!isInFullScreenActivity()) {
                    // Resumable needs both time left and a nonzero entry in the fields. For
                    // example paused at 0 ms with "00:01:00" entered is not resumable.
                    final boolean isResumable =
                            sTimer.millisLeft() > 0 && calculateTimeSeconds() > 0;

                    // STOP with time left shows Resume. No resumable time with mShouldSetTime
                    // shows Set time. Anything else shows Start, enabled only when resumable and
                    // not deleting.
                    if (isResumable && sTimer.mMode == TimerMode.STOP) {
                        mBtnSetStartStopTime.setText(R.string.timer_resume);
                        setButtonEnabled(mBtnSetStartStopTime, true);
                    } else if (!isResumable && mShouldSetTime) {
                        mBtnSetStartStopTime.setText(R.string.timer_set_time);
                        setButtonEnabled(mBtnSetStartStopTime, !isInActionMode());
                    } else {
                        mBtnSetStartStopTime.setText(R.string.timer_start);
                        setButtonEnabled(mBtnSetStartStopTime, isResumable && !isInActionMode());
                    }

                    mBtnResetOrAddTime
                            .setText(getResources().getString(R.string.reset));
                    if (sTimer.mMode != TimerMode.STOP) {
                        mBtnResetOrAddTime.setFocusable(true);
                    }
                    // Digit fields are editable only in RESET and outside delete mode.
                    setDigitalTimerEnabled(sTimer.mMode == TimerMode.RESET && !isInActionMode());
                }

                boolean isNotReset = sTimer.mMode != TimerMode.RESET;
                // Reset or add-minute is enabled outside delete mode when the overtime area is
                // visible, the timer is not reset, or any time is entered.
                setButtonEnabled(mBtnResetOrAddTime, !isInActionMode() &&
                        (mExpiredTimeContainer.getVisibility() == View.VISIBLE || isNotReset
                                || isTimeEntered()));
                enableTimeAdding(sTimer.millisLeft());
                updateAccessibilityString();
            }
        }

        private void enableTimeAdding(long millsLeft) {
            Context context = getContext();
            // Applies only while the right button reads "add minute". It is disabled when one more
            // minute would reach 24 hours. For example 23:59:30 left is 86370000 + 60000 ms, not
            // below 86400000, so it is disabled.
            if (context != null && getString(R.string.add_minute).equals(mBtnResetOrAddTime.getText().toString())) {
                boolean enable = TimeUnit.DAYS.toMillis(1) > (millsLeft + TimeUnit.MINUTES.toMillis(1));
                mBtnResetOrAddTime.setEnabled(enable);
                mBtnResetOrAddTime.setAlpha(enable ? 1.0f : 0.38f);
            }
        }

        private void updateTimerHistoryList() {
            // The array is sized to at most four. The list is capped at four entries, so it
            // matches the list length and the placeholder is passed first.
            int historicTimers =
                    mTimerHistory.size() < MAX_HISTORY_SIZE
                            ? mTimerHistory.size() : MAX_HISTORY_SIZE;
            Long[] timersList = mTimerHistory.toArray(new Long[historicTimers]);
            if (mHistoryAdapter != null) {
                mHistoryAdapter.updateTimerHistoryList(timersList);
            }
        }

        private void pauseMainTimerUi() {
            // Only a negative time left is handled: the analog counter is reset in RESET and
            // frozen at zero otherwise, then the digits refresh.
            if (sTimer.millisLeft() < 0) {
                if (sTimer.mMode == TimerMode.RESET) {
                    mAnalogTimer.reset();
                } else {
                    mAnalogTimer.pause(0);
                }
                setMainTimeText();
            }
        }

        /**
         * Checks if time has expired.
         *
         * @return true when timer has expired, false otherwise.
         */
        private boolean timeExpired() {
            // Uses the local deadline, unlike sTimer.hasExpired, which looks at the time left
            // reported by the service.
            return timeLeft() < 0;
        }

        /**
         * Calculates time left until timer is expired.
         *
         * @return timer time left in milliseconds.
         */
        private long timeLeft() {
            return mFinishAt - SystemClock.elapsedRealtime();
        }

        private void startAnalogTimer() {
            // A paused timer shifts its old deadline by the paused span. Any other mode sets the
            // deadline to now plus the time left.
            if (sTimer.mMode == TimerMode.STOP) {
                correctTimeAfterPause();
            } else {
                mFinishAt = SystemClock.elapsedRealtime() + sTimer.millisLeft();
            }
        }

        private void startTimerService() {
            Context appContext = getActivity().getApplicationContext();
            Intent i = new Intent(appContext, TimerService.class);

            // The service receives the deadline as TIMER_FINISH. Without a connection it is
            // started and bound, and subscription then happens in onServiceConnected. With one it
            // is reused and both listeners subscribe with the deadline.
            i.putExtra(TimerService.TIMER_FINISH, mFinishAt);
            if (mTimerService == null) {
                appContext.startService(i);
                mRequestBind = true;
                appContext.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                mTimerService.startService(i);
                mTimerService.subscribeForTime(this, mFinishAt);
                mTimerService.subscribeForTime(mAnalogTimer, mFinishAt);
            }
        }

        private void setDigitalTimerEnabled(boolean isEnabled) {
            // In picker mode, enabling means attaching this fragment as the click listener that
            // opens the picker. In edit mode it toggles touch focusability and reselects the
            // focused field. Both modes then set the enabled state.
            if (isTimePickerDialogInUse()) {
                if (isEnabled) {
                    mTimerHours.setOnClickListener(this);
                    mTimerMinutes.setOnClickListener(this);
                    mTimerSeconds.setOnClickListener(this);
                    mTimerHrsMinDivider.setOnClickListener(this);
                    mTimerMinSecDivider.setOnClickListener(this);
                } else {
                    mTimerHours.setOnClickListener(null);
                    mTimerMinutes.setOnClickListener(null);
                    mTimerSeconds.setOnClickListener(null);
                    mTimerHrsMinDivider.setOnClickListener(null);
                    mTimerMinSecDivider.setOnClickListener(null);
                }
            } else {
                mTimerHours.setFocusableInTouchMode(isEnabled);
                mTimerMinutes.setFocusableInTouchMode(isEnabled);
                mTimerSeconds.setFocusableInTouchMode(isEnabled);
                selectFocusedField(getActivity());
            }
            mTimerHours.setEnabled(isEnabled);
            mTimerMinutes.setEnabled(isEnabled);
            mTimerSeconds.setEnabled(isEnabled);
        }

        private void showTimePickerDialog(int hours, int minutes, int seconds) {
            // Any earlier picker is removed so only one exists under the tag. Picking sets RESET
            // and a duration in seconds, for example 1, 2 and 3 give 3600 + 120 + 3 = 3723.
            removeExistingTimePickerDialog();
            Bundle bundle = new Bundle();
            bundle.putInt(TimerTimePicker.KEY_HOURS, hours);
            bundle.putInt(TimerTimePicker.KEY_MINUTES, minutes);
            bundle.putInt(TimerTimePicker.KEY_SECONDS, seconds);
            mTimePickerDialog = new TimerTimePicker();
            mTimePickerDialog.setArguments(bundle);
            mTimePickerDialog.setOnTimerTimePickedListener(new OnTimerTimePickedListener() {
                @Override
                public void onCancelled() {
                    mTimePickerDialog = null;
                }

                @Override
                public void onTimePicked(int hours, int minutes, int seconds) {
                    sTimer.mMode = TimerMode.RESET;
                    long timeSeconds = TimeUnit.HOURS.toSeconds(hours) +
                            TimeUnit.MINUTES.toSeconds(minutes)
                            + seconds;
                    setTimer(timeSeconds, TimeUnit.SECONDS);
                    regulateExpiredTimeLabel();
                    updateButtonStatus();
                    mTimePickerDialog = null;
                }
            });
            mTimePickerDialog.show(getFragmentManager(), "TimerTimePickerDialog");
        }

        private void setDigitalTimer(long millis) {
            // A negative time is shown as zero after the overtime label is updated. It returns
            // without change when detached, because the label needs views.
            if (millis < 0) {
                if (getActivity() == null) {
                    return;
                }
                regulateExpiredTimeLabel();
                millis = 0;
            }
            enableTimeAdding(millis);
            setMainTimeText(Utils.hoursMinutesSeconds(millis, TimeUnit.MILLISECONDS, true));
        }

        private long calculateTimeSeconds() {
            // Sums the fields in seconds with hours corrected by hoursCorrection. Empty fields are
            // skipped. For example "30:05:10" gives 23 h, so 82800 + 300 + 10 = 83110.
            long timeSeconds = 0;
            if (!TextUtils.isEmpty(mTimerHours.getText())) {
                long hours = Long.parseLong(mTimerHours.getText().toString());
                hours = hoursCorrection(hours);
                timeSeconds += TimeUnit.HOURS.toSeconds(hours);
            }
            if (!TextUtils.isEmpty(mTimerMinutes.getText())) {
                long minutes = Long.parseLong(mTimerMinutes.getText().toString());
                timeSeconds += TimeUnit.MINUTES.toSeconds(minutes);
            }
            if (!TextUtils.isEmpty(mTimerSeconds.getText())) {
                long seconds = Long.parseLong(mTimerSeconds.getText().toString());
                timeSeconds += seconds;
            }

            return timeSeconds;
        }

        protected boolean shouldSelectText(EditText editTextField) {
            // True when there is only a caret, not a selection, and the field holds two or more
            // characters, so afterTextChanged selects the text for overwriting.
            return editTextField.getSelectionStart() ==
                    editTextField.getSelectionEnd() &&
                    editTextField.getText().length() > 1;
        }

        public void setTimer(long currentMillis, TimeUnit currentUnit) {
            // Sets time left and total to the same value. With accessibility on and a positive
            // time, it prepares a one-shot announcement of the hours, minutes and seconds set.
            setTimer(currentMillis, currentMillis, currentUnit);
            if (Organizer.isAccessibilityEnabled() && currentMillis > 0) {
                int[] time =
                        Utils.hoursMinutesSeconds(currentMillis, currentUnit, true);
                mTriggerTalkbackEvent = true;
                Resources resources = getActivity().getResources();
                mTalkback =
                        resources.getString(R.string.accessibility_timer_set,
                                Integer.toString(time[0]), Integer.toString(time[1]),
                                Integer.toString(time[2]));
            }
        }

        private void setTimer(long currentMillis, long totalMillis, TimeUnit currentUnit) {
            // Stores both values in milliseconds, clears the analog counter, marks a valid pick
            // for startTimer's history, displays the total and saves both times.
            sTimer.setFromMillis(currentUnit.toMillis(currentMillis),
                    currentUnit.toMillis(totalMillis));
            mAnalogTimer.reset();
            mValidTimerPick = true;
            setDigitalTimer(sTimer.totalMillis());
            sTimer.saveTimerToPreferences(getContext());
        }

        private void removeExistingTimePickerDialog() {
            // Looks up the dialog by the same tag used in showTimePickerDialog and onResume, and
            // commits its removal.
            FragmentManager fragmentManager = getFragmentManager();
            Fragment previousTimePickerDialogFragment = fragmentManager
                    .findFragmentByTag("TimerTimePickerDialog");
            if (previousTimePickerDialogFragment != null) {
                fragmentManager
                        .beginTransaction().remove(
                        previousTimePickerDialogFragment).commit();
            }
        }

        /**
         * The menu button exists only in some layouts, so a missing view is ignored.
         */
        void setMenuButtonVisibility(int visibility) {
            ImageButton menuButton = (ImageButton)mTimerView.findViewById(R.id.menuButton);
            if (menuButton != null) {
                menuButton.setVisibility(visibility);
            }
        }

        void setActivityTabsVisibility(boolean isVisible) {
            Organizer activity = (Organizer)getActivity();
            if (activity != null) {
                activity.setTabsVisibility(isVisible);
            }
        }

        public void setRecentTimersEnabled(boolean isEnabled) {
            // Sets whether the recent-timer rows accept taps and redraws them. It does nothing
            // before the adapter is created or when there is no list.
            if (mHistoryAdapter != null) {
                mHistoryAdapter.setRecentTimersEnabled(isEnabled);
                mHistoryAdapter.notifyDataSetChanged();
            }
        }

        public void onHistoryItemClick(long historyItemDuration) {
            // In delete mode a tap toggles the duration's selection, ending the mode when the last
            // one is removed, and refreshes the list after the delay. Outside it, a positive
            // duration in seconds loads as a reset timer ready to start.
            if (isInActionMode()) {
                if (mTimerDeleteList.contains(historyItemDuration)) {
                    mTimerDeleteList.remove(historyItemDuration);
                    if (mTimerDeleteList.isEmpty() && !mRecyclerHistoryList.isComputingLayout()) {
                        mActionMode.finish();
                    }
                } else {
                    mTimerDeleteList.add(historyItemDuration);
                    setDeletePickerText();
                }
                notifyDataSetChangedDelayed();
            } else if (historyItemDuration > 0) {
                sTimer.mMode = TimerMode.RESET;
                setTimer(TimeUnit.SECONDS.toMillis(historyItemDuration), TimeUnit.MILLISECONDS);
                regulateExpiredTimeLabel();
                mBtnSetStartStopTime.setAlpha(1f);
            }
            updateButtonStatus();
        }

        private void clearTimers() {
            // The backup is appended before removal, and onCreateActionMode resets it each time.
            // removeAll deletes every entry equal to a selected duration.
            mTimerHistoryBackup.addAll(mTimerHistory);
            mTimerHistory.removeAll(mTimerDeleteList);
            writeSharedPreferences();
            updateTimerHistoryList();
        }

        private void restoreTimers() {
            // Undo replaces the list with the backup taken by clearTimers and stores it again.
            mTimerHistory.clear();
            mTimerHistory.addAll(mTimerHistoryBackup);
            writeSharedPreferences();
            updateTimerHistoryList();
        }

        private ActionMode.Callback mDeleteTimerActionMode =
                new ActionMode.Callback() {

                    private final View.OnClickListener mDeleteClickListener =
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Deletes first, then reads the selection size for the
                                    // message. The selection is still intact because
                                    // onDestroyActionMode replaces it only when the mode finishes
                                    // below.
                                    clearTimers();
                                    int selectedItems = mTimerDeleteList.size();
                                    if (selectedItems != 0) {
                                        String deleteMessage = getResources().getQuantityString(
                                                R.plurals.timersDeleted, selectedItems);
                                        Snackbar snack =
                                                Snackbar.make(getView() == null ? v : getView(),
                                                        deleteMessage, Snackbar.LENGTH_LONG)
                                                        .setAction(R.string.undo_action,
                                                                mSnackbarClickListener);
                                        // The undo snackbar background is recolored from
                                        // R.color.snackbar_background.
                                        snack.getView().setBackgroundColor(getContext()
                                                .getResources()
                                                .getColor(R.color.snackbar_background));
                                        snack.show();
                                    }
                                    if (mActionMode != null) {
                                        mActionMode.finish();
                                    }
                                }
                            };

                    private final View.OnClickListener mCounterClickListener =
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showPopup(mDeleteMenuTextView);
                                }
                            };

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // A fresh backup for each action mode means undo only restores the latest
                        // delete.
                        mTimerHistoryBackup = new ArrayList<>();
                        mode.getMenuInflater().inflate(R.menu.timer_action_menu, menu);
                        MenuItem layoutMenu = menu.findItem(R.id.layout_timer_list);
                        View layout = layoutMenu.getActionView();
                        View deleteButton = layout.findViewById(R.id.menuDeleteTimers);
                        deleteButton.setOnClickListener(mDeleteClickListener);

                        mDeleteMenuTextView =
                                (TextView)layout.findViewById(R.id.timerDeletionCounterPicker);
                        mDeleteMenuTextView.setOnClickListener(mCounterClickListener);
                        setDeletePickerText();

                        setIsInActionMode(true);
                        return true;
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        setActivityTabsVisibility(true);
                        setMenuButtonVisibility(View.VISIBLE);
                        mDeleteMenuTextView = null;
                        mActionMode = null;
                        setIsInActionMode(false);
                        mTimerDeleteList = new ArrayList<>();
                        mHistoryAdapter.notifyDataSetChanged();
                        setHorizontalScrollingEnabled(true);
                        setDigitalTimerEnabled(true);
                        updateButtonStatus();
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Swiping between tabs is disabled while the delete mode is active.
                        setHorizontalScrollingEnabled(false);
                        return true;
                    }

                };

        private View.OnClickListener mSnackbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snackbar undo action that restores the durations removed by the last delete.
                restoreTimers();
            }
        };

        private void triggerRecyclerViewHeaderInsertion() {
            // Inserts the placeholder value 1 at index 0. markAll and the mark-all checks skip it,
            // and writeSharedPreferences does not store it.
            mTimerHistory.add(0, 1L);
        }

        @Override
        public void openOptionsMenu(View view) {
            showPopup(view);
        }

        public void showPopup(View view) {
            Context themedContext = Alarms.getDeviceSimplePopupThemedContext(
                    getActivity().getApplicationContext());
            // A tap on the delete counter shows mark-all or unmark-all, chosen by comparing the
            // stored durations, excluding the placeholder, with the selection size. Other taps
            // show the options menu only outside delete mode.
            mPopup = new PopupMenu(themedContext, view, Gravity.END);
            MenuInflater menuInflater = mPopup.getMenuInflater();
            if (view.getId() == R.id.timerDeletionCounterPicker) {
                menuInflater.inflate(R.menu.timer_delete_menu, mPopup.getMenu());
                MenuItem markItem = mPopup.getMenu().findItem(R.id.menu_timer_markUnmarkAll);
                if (mTimerHistory.size() - 1 > mTimerDeleteList.size()) {
                    markItem.setTitle(R.string.markAll);
                } else {
                    markItem.setTitle(R.string.unMarkAll);
                }
            } else if (!isInActionMode()) {
                menuInflater.inflate(R.menu.timer_options_menu, mPopup.getMenu());
                MenuItem deleteItem = mPopup.getMenu().findItem(R.id.menu_timer_delete);
                deleteItem.setVisible(mTimerHistory.size() != FIRST_ITEM_POSITION);
                deleteItem.setEnabled(sTimer.mMode == TimerMode.RESET
                        || sTimer.mMode == TimerMode.STOP_FROM_NOTIFICATION);
            }
            mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (getActivity() != null) {
                        switch (item.getItemId()) {
                            case R.id.menu_timer_markUnmarkAll:
                                if (mTimerHistory.size() - 1 > mTimerDeleteList.size()) {
                                    markAll();
                                } else {
                                    unmarkAll();
                                }
                                break;
                            case R.id.menu_timer_settings:
                                Intent settingsIntent = new Intent()
                                        .setClass(getActivity(), OrganizerSettingsActivity.class);
                                settingsIntent.putExtra("fragmentToStart", TimerPrefsFragment.TAG);
                                startActivity(settingsIntent);
                                break;
                            case R.id.menu_timer_delete:
                                startDeleteMode();
                                break;
                            default:
                                break;
                        }
                    }
                    // Returning false leaves the click unconsumed after the fragment's own
                    // handling.
                    return false;
                }
            });
            mPopup.show();
        }

        private void markAll() {
            // Selects every stored duration, skipping the placeholder at index 0.
            mTimerDeleteList.clear();
            mTimerDeleteList.addAll(mTimerHistory.subList(1,
                    mTimerHistory.size()));
            mHistoryAdapter.notifyDataSetChanged();
            setDeletePickerText();
        }

        private void unmarkAll() {
            // Clearing the whole selection also ends delete mode.
            mTimerDeleteList.clear();
            mHistoryAdapter.notifyDataSetChanged();
            setDeletePickerText();
            mActionMode.finish();
        }

        @Override
        public void closePopupMenu() {
            // Prevents the popup from outliving the fragment; it is called from onDestroy.
            if (mPopup != null) {
                mPopup.dismiss();
            }
        }

        private void setDeletePickerText() {
            // Updates the selected-count label only while the action mode view exists.
            if (mDeleteMenuTextView != null) {
                int delTimersSize = mTimerDeleteList.size();
                String quantityString = getResources()
                        .getQuantityString(R.plurals.selected,
                                delTimersSize, delTimersSize);
                mDeleteMenuTextView.setText(quantityString);
            }
        }

        private void setHorizontalScrollingEnabled(boolean isEnabled) {
            Organizer activity = (Organizer)getActivity();
            if (activity != null) {
                activity.setTabScrollingEnabled(isEnabled, Organizer.TAB_TIMER_INDEX);
            }
        }

        /**
         * Static so the full-screen alert and other fragments can flag a dismissal that onStart
         * and resetTimer later consume.
         */
        public static void setTimerTurnedOffFromFullScreen() {
            sTimerTurnedOffFromFullScreen = true;
        }

        /**
         * Per-field watcher. It caps typed values at 23 for hours and 59 otherwise and, only in
         * RESET, writes the combined fields into the timer total.
         */
        private class TimerTextWatcher implements TextWatcher {
            private final EditText mEditText;

            private DecimalFormat mDecimalFormat = new DecimalFormat(TIME_DECIMAL_FORMAT_PATTERN);
            private final int maxValue;

            TimerTextWatcher(EditText editText) {
                mEditText = editText;
                maxValue = mEditText.getId() == R.id.timerHours ? MAX_HOURS : MAX_MIN_SEC;
            }

            private long getMillisFromInput(int h, int m, int s) {
                // Converts the three fields to milliseconds in long arithmetic. For example 1, 2
                // and 3 give 3600000 + 120000 + 3000 = 3723000.
                return (long) h * MILLISECONDS_CONVERT * MAX_SECOND_IN_MINUTE * MAX_MINUTE_IN_HOUR
                        + (long) m * MILLISECONDS_CONVERT * MAX_SECOND_IN_MINUTE
                        + (long) s * MILLISECONDS_CONVERT;
            }

            /**
             * @param currentField - field that contains the immediateValue
             * @param field        - the field texts corresponding to the fieldNumber
             * @param value        - current interval value
             * @return value if the currentField is the same as resource Id,
             * otherwise corresponding value from the field
             */
            private int getParsedValue(EditText currentField, EditText field, int value) {
                // Returns the new value for the field being edited and parses the other fields,
                // since the edited field's text may not be final yet.
                return currentField.getId() == field.getId()
                        ? value : parseEditTextStringToInt(field);
            }

            private void setTimerTime(int newVal) {
                int hours = getParsedValue(mEditText, mTimerHours, newVal);
                int minutes = getParsedValue(mEditText, mTimerMinutes, newVal);
                int seconds = getParsedValue(mEditText, mTimerSeconds, newVal);
                long timerMillis = getMillisFromInput(hours, minutes, seconds);

                // Only a change of total updates the timer and enables both buttons, and only when
                // the total is positive and delete mode is off.
                if (sTimer.totalMillis() != timerMillis) {
                    sTimer.setTotalMillis(timerMillis);
                    final boolean enableButtons = timerMillis > 0 && !isInActionMode();
                    setButtonEnabled(mBtnSetStartStopTime, enableButtons);
                    setButtonEnabled(mBtnResetOrAddTime, enableButtons);
                }
                updateAccessibilityString();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Not in use;
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateAccessibilityString();
                // Keeps the cursor at the end. A value above the cap is rewritten as the cap, for
                // example "75" in minutes becomes "59". That rewrite fires the watcher again with
                // an in-range value, so it stops there.
                mEditText.setSelection(mEditText.getText().length());
                try {
                    int value = Integer.parseInt(charSequence.toString());
                    if (value > maxValue) {
                        mEditText.setText(mDecimalFormat.format(maxValue));
                    }
                } catch (NumberFormatException nfe) {
                    // we don't have to worry about NumberFormatException here
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Outside RESET, typing does not change the timer. Text that cannot be parsed
                // counts as 0.
                if (sTimer.mMode == TimerMode.RESET) {
                    int newVal = 0;
                    try {
                        newVal = Integer.parseInt(editable.toString());
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Error parsing \"" + mEditText.getText() + "\"");
                    }
                    setTimerTime(newVal);
                    if (shouldSelectText(mEditText)) {
                        selectFocusedField(getActivity());
                    }
                }
            }
        }

        private class DigitalTimerFocusAndTextChangedListener implements
                View.OnFocusChangeListener, View.OnClickListener {

            private View previouslyClickedView;

            /**
             * The focused field stays fully opaque and the other two dim to 0.5. Losing focus
             * restores all three.
             */
            private void setAlphaOfInactiveFields(View view, boolean hasFocus) {
                if (hasFocus) {
                    view.setAlpha(1);
                    if (view.getId() != mTimerHours.getId()) {
                        mTimerHours.setAlpha(0.5f);
                    }
                    if (view.getId() != mTimerMinutes.getId()) {
                        mTimerMinutes.setAlpha(0.5f);
                    }
                    if (view.getId() != mTimerSeconds.getId()) {
                        mTimerSeconds.setAlpha(0.5f);
                    }
                } else {
                    mTimerHours.setAlpha(1);
                    mTimerMinutes.setAlpha(1);
                    mTimerSeconds.setAlpha(1);
                }
            }

            private DecimalFormat mDecimalFormat = new DecimalFormat(TIME_DECIMAL_FORMAT_PATTERN);

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                previouslyClickedView = view;
                setAlphaOfInactiveFields(view, hasFocus);
                // On focus loss the field is clamped and zero-padded, for example "7" becomes
                // "07". A nonzero total across the fields is then set as the timer.
                if (!hasFocus) {
                    EditText editTextField = (EditText)view;
                    int value = 0;
                    try {
                        value = Integer.parseInt(editTextField.getText().toString());
                        int maxValue =
                                editTextField.getId() == R.id.timerHours ? MAX_HOURS : MAX_MIN_SEC;
                        if (value > maxValue) {
                            value = maxValue;
                        }
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Error parsing \"" + editTextField.getText() + "\"");
                    }
                    editTextField.setText(mDecimalFormat.format(value));
                    long timerMillis = TimeUnit.SECONDS.toMillis(calculateTimeSeconds());
                    if (timerMillis != 0) {
                        setTimer(timerMillis, TimeUnit.MILLISECONDS);
                        regulateExpiredTimeLabel();
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // A second tap on the same field hides the keyboard, and a tap on another field is
                // just remembered.
                if (previouslyClickedView == v) {
                    hideKeyboard();
                } else {
                    previouslyClickedView = v;
                }
            }
        }

        public void stopAlarm() {
            // Stops the service itself and flags the dismissal for onStart.
            mTimerService.stopSelf();
            setTimerTurnedOffFromFullScreen();
        }

        private void showKeyboard(final Context context) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager)context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            // The keyboard is requested for the minutes field, the default entry point.
            inputMethodManager.showSoftInput(mTimerMinutes, InputMethodManager.SHOW_IMPLICIT);
        }

        private void hideKeyboard() {
            if (getActivity() != null) {
                InputMethodManager inputMethodManager =
                        (InputMethodManager)getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                View v = getActivity().getWindow().getDecorView();
                IBinder windowToken = v.getWindowToken();
                inputMethodManager.hideSoftInputFromWindow(windowToken,
                        InputMethodManager.HIDE_NOT_ALWAYS);
                // After hiding the keyboard, a start button with no resumable time shows "set
                // time".
                mShouldSetTime = true;
            }
        }

        public void regulateExpiredTimeLabel() {
            // The overtime area is shown only when the time left is negative, otherwise both views
            // are hidden.
            if (sTimer.millisLeft() < 0) {
                mExpiredTimeContainer.setVisibility(View.VISIBLE);
                mTimerExpired.setVisibility(View.VISIBLE);
                setTimerExpiredLabel(getExpiredTimerLabel());
            } else {
                mExpiredTimeContainer.setVisibility(View.INVISIBLE);
                mTimerExpired.setVisibility(View.INVISIBLE);
            }
        }

        @NonNull
        private String getExpiredTimerLabel() {
            // The overtime is the absolute value of the negative time left.
            return getExpiredTimeText(Math.abs(sTimer.millisLeft()));
        }

        private String getExpiredTimeText(long millisLeft) {
            // Minutes are total minutes minus whole hours, and the hours count is not passed to
            // the formatter. For example 3723450 ms gives 1 h, 62 - 60 = 2 min, 3723 - 62 * 60 = 3
            // s and 450 / 10 = 45 hundredths.
            int hours = (int)(millisLeft / (TimeUnit.MINUTES.toMillis(TimerFragment.MAX_MINUTE_IN_HOUR)));
            int minutes = (int)(millisLeft / TimeUnit.MINUTES.toMillis(1));
            int seconds = (int)(millisLeft / TimeUnit.SECONDS.toMillis(1)
                    - minutes * TimerFragment.MAX_SECOND_IN_MINUTE);
            int milliSeconds = (int)((millisLeft % (TimeUnit.SECONDS.toMillis(1))) / 10);
            minutes -= hours * TimerFragment.MAX_MINUTE_IN_HOUR;
            return Utils.getFormattedTimeUnit(mLocale, minutes, seconds, milliSeconds);
        }

        private void stopUpdateExpiredTimer() {
            // Cancelling the java.util.Timer ends its thread, and dropping the reference lets
            // startUpdateExpiredTimer create a fresh one.
            if (mUpdateExpiredTimer != null) {
                mUpdateExpiredTimer.cancel();
                mUpdateExpiredTimer = null;
            }
        }

        private void dismissTimerFromExternalScreen() {
            // Flags the dismissal, resets mode, service, analog counter and total, then closes the
            // alert screen or re-enables recent timers in the main view.
            setTimerTurnedOffFromFullScreen();
            sTimer.mMode = TimerMode.RESET;
            stopTimerService();
            mAnalogTimer.reset();
            sTimer.setTotalMillis(0);
            if (isInFullScreenActivity()) {
                getActivity().finish();
            } else {
                setRecentTimersEnabled(true);
            }
        }

        private void stopTimerService() {
            // Stops the countdown, removes both subscriptions and asks the service to stop. With
            // no connection this does nothing.
            if (mTimerService != null) {
                mTimerService.stopTimer();
                mTimerService.unsubscribeForTime(this);
                mTimerService.unsubscribeForTime(mAnalogTimer);
                mTimerService.stopSelf();
            }
        }

        private void startUpdateExpiredTimer() {
            // Any earlier ticker is cancelled first, so only one runs. The display is then zeroed
            // on the UI thread.
            stopUpdateExpiredTimer();
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        setDigitalTimer(0);

                    }
                });
            }
            mUpdateExpiredTimer = new java.util.Timer();
            // Ticks every 50 ms on the timer thread and posts each update to the UI thread. A
            // deadline back in the future, for example after adding a minute, stops the ticker.
            // Otherwise the label follows sTimer.hasExpired.
            mUpdateExpiredTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (timeLeft() > 0) {
                                    stopUpdateExpiredTimer();
                                } else {
                                    if (getActivity() != null) {
                                        int tempVisibility =
                                                sTimer.hasExpired()
                                                        ? View.VISIBLE : View.INVISIBLE;
                                        if (mTimerExpired.getVisibility() != tempVisibility) {
                                            mTimerExpired.setVisibility(tempVisibility);
                                        }
                                        if (tempVisibility == View.VISIBLE) {
                                            regulateExpiredTimeLabel();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }, 0, TIMER_TASK_PERIOD);
        }

        private int buttonDisplacement(int visibleArea) {
            // Returns a negative top margin: minus the sum of the displacement dimension divided
            // by density and the visible area minus the visible-area dimension divided by density.
            // For example density 2, dimensions 40 and 200 px and visibleArea 600 give -(20 + 500)
            // = -520.
            float scale = getActivity().getResources().getDisplayMetrics().density;
            int buttonDisplacement = (int)((getActivity().getResources().getDimension(
                    R.dimen.default_buttons_displacement) / scale
                    + (visibleArea - getActivity().getResources().getDimension(
                    R.dimen.default_visible_area) / scale)) * -1);
            return buttonDisplacement;
        }

        /**
         * Listener to check if the keyboard status has changed.
         * When the keyboard is displayed the buttons are raised over it.
         */
        private final KeyboardUtils.KeyboardToggleListener
                mKeyboardListener = new KeyboardUtils.KeyboardToggleListener() {

            /** Whether the keyboard was displayed or not. */
            private boolean wasVisible = false;
            private View previouslyFocusedTimeView;

            @Override
            public void onVisibilityChanged(final boolean visible) {
                // Acts only on an actual show or hide, and only when a view has focus. Button
                // repositioning happens only in portrait outside the alert screen.
                if (wasVisible != visible) {
                    wasVisible = visible;
                    if (getActivity() != null) {
                        int orientation = getResources().getConfiguration().orientation;
                        View focus = getActivity() != null
                                ? getActivity().getCurrentFocus() : null;
                        if (focus != null) {
                            if (focus instanceof EditText) {
                                previouslyFocusedTimeView = focus;
                            }
                            if (orientation == Configuration.ORIENTATION_PORTRAIT
                                    && !isInFullScreenActivity()) {
                                // The area the fragment's view does not cover in its root view.
                                // Layout changes run only when this differs from the previous
                                // measurement.
                                int visibleArea =
                                        mTimerView.getRootView().getHeight()
                                                - mTimerView.getHeight();
                                View buttonView =
                                        mTimerView.findViewById(R.id.timer_buttons);
                                if (buttonView != null) {
                                    if (visibleArea != mScreenVisibleHeight) {
                                        ViewGroup.LayoutParams layoutParams =
                                                buttonView.getLayoutParams();
                                        layoutParams.width =
                                                ViewGroup.LayoutParams.MATCH_PARENT;
                                        layoutParams.height =
                                                ViewGroup.LayoutParams.WRAP_CONTENT;
                                        buttonView.setLayoutParams(layoutParams);
                                        ViewGroup.MarginLayoutParams params =
                                                (ViewGroup.MarginLayoutParams)buttonView.getLayoutParams();
                                        // With the keyboard up the start button does not show "set
                                        // time". The previously focused field regains focus and
                                        // the buttons are lifted by buttonDisplacement. Hiding it
                                        // clears margins and field focus.
                                        mShouldSetTime = !visible;
                                        if (visible) {
                                            if (previouslyFocusedTimeView != null) {
                                                previouslyFocusedTimeView.requestFocus();
                                            }
                                            params.setMargins(0,
                                                    buttonDisplacement(visibleArea), 0, 0);
                                        } else {
                                            params.setMargins(0, 0, 0, 0);
                                            mTimerHours.clearFocus();
                                            mTimerMinutes.clearFocus();
                                            mTimerSeconds.clearFocus();
                                        }
                                        updateButtonStatus();
                                        buttonView.setLayoutParams(params);
                                        mScreenVisibleHeight = visibleArea;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        /**
         * Mutable holder of the timer's mode, time left, total time, visibility and active user.
         * The only instance shown is TimerFragment.sTimer, and several methods write through
         * sTimer rather than this.
         */
        public static class Timer {
            /**
             * Default active user id until setActiveUserId is called.
             */
            static final int OTHER_USER = -1;
            private long mMillisLeft;
            private long mTotalMillis = 0;
            public TimerMode mMode = TimerMode.RESET;
            private boolean isVisible = false;
            private int mActiveUserId = OTHER_USER;

            int getActiveUserId() {
                return mActiveUserId;
            }

            boolean hasExpired() {
                // A negative time left means expired. The service keeps reporting the overtime as
                // negative values, which the overtime label shows as absolute.
                return mMillisLeft < 0;
            }

            public boolean isVisible() {
                return isVisible;
            }

            long millisLeft() {
                return mMillisLeft;
            }

            public void reset() {
                // Clears both times and returns the mode to RESET.
                setFromMillis(0, 0);
                mMode = TimerMode.RESET;
            }

            void saveTimerToPreferences(Context context) {
                // Persists sTimer's time left and total. onCreate reads them back, and
                // writeSharedPreferences removes them until the next save.
                SharedPreferences.Editor prefsEditor = context.getApplicationContext()
                        .getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE).edit();
                prefsEditor.putLong(PREFS_LEFT_TIME, sTimer.millisLeft());
                prefsEditor.putLong(PREFS_TOTAL_TIME, sTimer.totalMillis());
                prefsEditor.apply();
            }

            void setActiveUserId(int userId) {
                mActiveUserId = userId;
            }

            void setFromMillis(long millis, long totalMillis) {
                sTimer.setMillisLeft(millis);
                sTimer.setTotalMillis(totalMillis);
            }

            void setFromMillis(long millis, boolean setTotalTime) {
                // Raises the total when the new time exceeds it or when forced, then sets the time
                // left. For example a total of 60000 and millis of 90000 lifts the total to 90000.
                if (millis > mTotalMillis || setTotalTime) {
                    sTimer.setTotalMillis(millis);
                }
                sTimer.setMillisLeft(millis);
            }

            public void setIsVisible() {
                isVisible = true;
            }

            void setMillisLeft(long millisLeft) {
                mMillisLeft = millisLeft;
            }

            public void setMode(TimerMode mode) {
                mMode = mode;
            }

            public void setNotVisible() {
                isVisible = false;
            }

            void setTotalMillis(long totalMillis) {
                mTotalMillis = totalMillis;
            }

            long toSeconds() {
                // Truncates to whole seconds of time left, for example 90500 ms gives 90.
                return millisLeft() / MILLISECONDS_CONVERT;
            }

            public long totalMillis() {
                return mTotalMillis;
            }
        }
    }
}
