package com.sonyericsson.organizer.stopwatch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.OnScrollElevationChangeListener;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.ViewPagerFragment;
import com.sonyericsson.organizer.components.StopwatchCounter;
import com.sonyericsson.organizer.utils.Utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class StopwatchFragment extends ViewPagerFragment
        implements OnScrollElevationChangeListener.Callback {

    /**
     * Constant used when resetting the stopwatch.
     */
    public static final int RESET_STOPWATCH_TIME = -1;

    /**
     * Letter spacing applied to the lap timer digits.
     */
    private static final float SPACING_NUMBERS_VALUE = 0.05f;

    /**
     * Maximum amount of laps available in stopwatch.
     */
    static final int MAX_LAPS = 99;

    /**
     * Max length of lap time string that the default text size is applied to.
     */
    private static final int DEFAULT_STRING_TIME_SIZE = 8;

    /**
     * The first lap press creates two entries: the ongoing one and the first completed lap.
     */
    private static final int TWO_LAPS = 2;
    /**
     * Index of the newest completed lap, one below the ongoing entry at index 0.
     */
    private static final int NORMAL_LAPS_DIFF = 1;
    /**
     * Main timer for counter.
     */
    private TextView mLapTimeMain;

    /**
     * Small timer for full time.
     */
    private TextView mFullTime;

    /**
     * Button used to start, stop, pause and resume stopwatch.
     */
    private Button mLeftButton;

    /**
     * Button used to reset(when stopped) and lap (when running).
     */
    private Button mRightButton;

    /**
     * Display density of the device.
     */
    float mScreenDensity;

    private static final String PREFS_START_TIME = "StartTime";
    private static final String PREFS_PAUSE_TIME = "PauseTime";
    private static final String PREFS_SKIPPED_TIME = "SkippedTime";
    private static final String PREFS_LAST_LAP_TIME = "LastLapTime";
    private static final String PREFS_SLOWEST_LAP_TIME = "SlowestLapTime";
    private static final String PREFS_FASTEST_LAP_TIME = "FastestLapTime";
    /**
     * Keys used for restoring laps after orientation change.
     */
    public static final String PREFS_LAP_COUNT = "count";
    /**
     * Lap keys are suffixed with the lap index starting at 1, as in "lap1" and "lapTotal1".
     */
    public static final String PREFS_LAP = "lap";
    public static final String PREFS_LAP_TOTAL = "lapTotal";

    /**
     * Sentinels so that any real lap time becomes both the new maximum and the new minimum.
     */
    private long mLapListMaxTime = Long.MIN_VALUE;
    private long mLapListMinTime = Long.MAX_VALUE;

    /**
     * Name of the shared preferences file holding the stopwatch state.
     */
    public static final String SHARE_PREF = "stopwatch";

    /**
     * Default locale for number formatting.
     */
    private Locale mLocale;

    /**
     * Clock header element that will timer animations.
     */
    private StopwatchCounter mClock;

    /**
     * Stopwatch state. Used for sharing timer status with Notification.
     */
    private static Stopwatch sStopwatch;

    /**
     * List of laps object that is used while laps is showed to the user. Updated
     * by notification.
     */
    private List<LapTimeEntry> mLapListData;

    /**
     * RecyclerView that holds lap item entries.
     */
    private RecyclerView mLapsRecyclerView;

    /**
     * Adapter used to display laps in RecyclerView.
     */
    private LapAdapter mLapsAdapter;

    /**
     * Indicates if fragment has been just created. If so, stop stopwatch, if it was running(i.e. before
     * rotation).
     */
    private boolean mIsNewlyCreated;

    public static final String TAG = StopwatchFragment.class.getSimpleName();

    /**
     * Timer used for updating labels (MAIN_TIME, LAP_TIME).
     */
    private Timer mUpdateTimer;

    /**
     * Linear layout manager used to set lap list orientation.
     */
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * View containing elevation to be separated from top bar.
     */
    private View mElevationContainer;

    /**
     * Divider line inside the stopwatch container.
     */
    private View mDividerLine;

    private boolean mShareWakeLock;

    public static final String KEY_LAP_COUNT = "keyLapCount";

    public static final String KEY_STOPWATCH_RUNNING = "keyStopwatchPaused";

    /**
     * Handles intent from notification.
     */
    private final BroadcastReceiver mStopwatchIntentsBroadcastHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            handleStopwatchIntent(intent);
        }
    };

    public StopwatchFragment() {
        super(UiDataModel.Tab.STOPWATCH);
    }

    /**
     * Add lap to laps list and to ListView
     */
    private void addLap() {
        // The item count includes the ongoing entry and reaches 2 on the first lap. So at most 98
        // completed laps fit below the limit of 99.
        if (mLapsAdapter.getItemCount() < MAX_LAPS) {
            // Laps from the notification use the notification-side times of the shared stopwatch.
            insertNewLap(sStopwatch.getLapTimeMillisNotification(), sStopwatch.getTotalTimeMillisNotification());
        }
    }

    /**
     * Adds the laps. This is used during app start to add previous lap times.
     *
     * @param prefs If there are some laps already, they are restored from shared preference.
     */
    private void addLaps(SharedPreferences prefs) {
        //check if previous phase contains laps
        int previousLaps = prefs.getInt(PREFS_LAP_COUNT, 0);
        // Restored laps get a fresh ongoing entry at index 0, followed by saved laps 1..n in the
        // order they were stored. A count of 0 or less leaves the list empty.
        if (previousLaps > 0) {
            mLapListData.add(new LapTimeEntry());
            for (int i = 1; i <= previousLaps; i++) {
                mLapListData.add(new LapTimeEntry(prefs.getLong(PREFS_LAP + i, 0), prefs.getLong(PREFS_LAP_TOTAL + i, 0)));
            }
        }
    }

    /**
     * Adjust UI depends on stopwatch mode.
     */
    private void adjustUI() {
        // Modes: 0 stopped, 1 paused, 2 running. A disabled button is drawn at 38 % alpha.
        switch (sStopwatch.getMode()) {
            case Stopwatch.RESET:
                mLeftButton.setText(getResources().getText(R.string.start));
                mRightButton.setText(getResources().getText(R.string.reset));
                mRightButton.setEnabled(false);
                mRightButton.setAlpha(0.38f);
                mFullTime.setVisibility(View.INVISIBLE);
                mLapsRecyclerView.setVisibility(View.GONE);
                stopUpdateTimer();
                break;
            case Stopwatch.PAUSED:
                //Show "start" if nothing has been counted yet, otherwise "resume".
                if (sStopwatch.getMillis() == 0) {
                    mLeftButton.setText(getResources().getText(R.string.start));
                } else {
                    mLeftButton.setText(getResources().getText(R.string.timer_resume));
                }
                mRightButton.setText(getResources().getText(R.string.reset));
                mRightButton.setEnabled(true);
                mRightButton.setAlpha(1.0f);
                mLapsRecyclerView.setVisibility(View.VISIBLE);
                stopUpdateTimer();
                break;
            case Stopwatch.RUNNING:
                mLeftButton.setText(getResources().getText(R.string.stop));
                mRightButton.setText(getResources().getText(R.string.lap));
                // Lap is disabled once the list holds MAX_LAPS items, matching the limit in addLap
                // and handleLapTimeButton.
                if (mLapsAdapter.getItemCount() < MAX_LAPS) {
                    mRightButton.setEnabled(true);
                    mRightButton.setAlpha(1.0f);
                } else {
                    mRightButton.setEnabled(false);
                    mRightButton.setAlpha(0.38f);
                }
                if (mLapsAdapter.getItemCount() > 0) {
                    makeFullTimeAndLapListVisible();
                }
                startUpdateTimer();
                break;
            default:
                break;
        }
        updateMainTime();
    }

    /**
     * Create content description for each lap entry.
     *
     * @param lap not-null lap time entry
     * @return content description
     */
    private String getLapTimeEntryContentDescription(LapTimeEntry lap, int number) {
        StringBuilder contentDescription = new StringBuilder();
        contentDescription
                .append(getString(R.string.lap))
                .append(" ")
                .append(number)
                .append("\n")
                .append("(");
        // Worked example for 3,725,430 ms: hours 1, totalMinutes 62, minutes 2, seconds 3725 -
        // 3720 = 5, hundredths 430 / 10 = 43.
        int hours = (int) Math.floor(lap.getLapTimeMs() / 3600000.0);
        int totalMinutes = (int) Math.floor(lap.getLapTimeMs() / 60000.0);
        int minutes = totalMinutes - (hours * 60);
        int seconds = (int) (Math.floor(lap.getLapTimeMs() / 1000.0) - totalMinutes * 60);
        int hundredths = (int) ((lap.getLapTimeMs() % 1000L) / 10L);

        if (hours > 0) {
            // A single hour or minute uses the unnumbered string; larger counts pass the number to
            // a formatted string.
            if (hours == 1) {
                contentDescription.append(getString(R.string.hour));
            } else if (hours > 1) {
                contentDescription.append(" ").append(getString(R.string.hours, Integer.toString(hours)));
            }
            contentDescription.append(" ");
        }

        if (minutes > 0) {
            if (minutes == 1) {
                contentDescription.append(getString(R.string.minute));
            } else if (minutes > 1) {
                contentDescription.append(getString(R.string.minutes, Integer.toString(minutes)));
            }
            contentDescription.append(" ");
        }

        // Seconds are always spoken, as 0 when the lap is under a second. Hundredths are spoken
        // only when non-zero.
        if (seconds > 0) {
            contentDescription.append(getString(R.string.seconds, Integer.toString(seconds)));
        }
        else{
            contentDescription.append(getString(R.string.seconds, Integer.toString(0)));
        }

        if (hundredths > 0) {
            contentDescription.append(" ");
            contentDescription.append(getString(R.string.hundredths, Integer.toString(hundredths)));
        }

        contentDescription.append(")");

        return contentDescription.toString();
    }

    public static Stopwatch getStopwatch() {
        return sStopwatch;
    }

    /**
     * Retrieve information from activities SharePreferences regarding the times.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        mLapListData = new ArrayList<LapTimeEntry>();
        SharedPreferences shareprefs = getActivity().getApplicationContext().
                getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        //Prevent overwriting default values, if shared pref does not contain
        //any records.
        mLapListMaxTime = shareprefs.getLong(PREFS_SLOWEST_LAP_TIME, mLapListMaxTime);
        mLapListMinTime = shareprefs.getLong(PREFS_FASTEST_LAP_TIME, mLapListMinTime);
        // When no stopwatch instance exists, it is rebuilt from the saved values in paused mode.
        // The flag then makes onCreateView pause it again and stop the notification.
        if (sStopwatch == null) {
            instantiateStopwatch();
            sStopwatch.setStartTimeMillis(shareprefs.getLong(PREFS_START_TIME, 0));
            sStopwatch.setPauseStartTimeMillis(shareprefs.getLong(PREFS_PAUSE_TIME, 0));
            sStopwatch.setSkippedTimeMillis(shareprefs.getLong(PREFS_SKIPPED_TIME, 0));
            sStopwatch.setLastLapTimeMillis(shareprefs.getLong(PREFS_LAST_LAP_TIME, 0));
            sStopwatch.setMode(Stopwatch.PAUSED);
            mIsNewlyCreated = true;
        }
        mLocale = getResources().getConfiguration().locale;

        //Restore laps if orientation changed
        addLaps(shareprefs);
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles intents coming from Notifications. A start action starts or resumes the
     * stopwatch; while running, stop, pause and lap actions are handled; otherwise a
     * reset action resets the stopwatch.
     *
     * @param intent notification intent
     */
    private void handleStopwatchIntent(Intent intent) {
        // Stop, pause and lap are acted on only while running. Reset is acted on only while
        // stopped or paused.
        String action = intent.getAction();
        int mode = sStopwatch.getMode();

        if (Alarms.START_STOPWATCH.equals(action)) {
            if (mode == Stopwatch.RESET) {
                restartStopwatch();
            } else {
                resumeStopwatch();
            }
            // The activity intent is handled again on every onResume, so a handled start request
            // is rewritten to the show action; without this each resume would restart or resume
            // the stopwatch again.
            intent.setAction(Alarms.SHOW_STOPWATCH);
        } else if (mode == Stopwatch.RUNNING) {
            if (Alarms.STOP_STOPWATCH.equals(action)) {
                stopStopwatch(true);
            } else if (Alarms.PAUSE_STOPWATCH.equals(action)) {
                stopStopwatch(false);
            } else if (Alarms.LAP_STOPWATCH.equals(action)) {
                addLap();
            }
        } else if (Alarms.RESET_STOPWATCH.equals(action)) {
            resetStopwatch();
        } else if (Alarms.SHOW_STOPWATCH.equals(action)) {
            Log.d(TAG, "Opening stopwatch");
        }
        adjustUI();
    }

    private void hideLapsInMultiWindowPortrait() {
        View root = getView();
        if (root != null && Utils.isInMultiWindowPortrait(getActivity())) {
            LinearLayout container = (LinearLayout) root.findViewById(R.id.stopwatch_container);
            // Reverses the rules added by showLapsInMultiWindowPortrait, centering the container
            // again.
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            relParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            relParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(relParams);
        }
    }

    /**
     * Insert a new lap at top of the list
     *
     * @param lapTimeMillis      - time from lap start to lap stop
     * @param cumulativeTimeMillis - the time form the stopwatch started
     */
    private void insertNewLap(long lapTimeMillis, long cumulativeTimeMillis) {
        // The list keeps the ticking ongoing entry at index 0 and completed laps after it, newest
        // first. The first lap creates both entries at once, so two items are announced as
        // inserted.
        if (mLapsAdapter.getItemCount() == 0) {
            mLapListData.add(new LapTimeEntry());
            mLapListData.add(NORMAL_LAPS_DIFF, new LapTimeEntry(lapTimeMillis, cumulativeTimeMillis));
            mLapsAdapter.notifyItemRangeInserted(0, TWO_LAPS);
        } else {
            // The current ongoing entry is frozen as the completed lap, and a fresh ongoing entry
            // is pushed above it. The frozen one moves to index 1, which is why that position is
            // reported as changed.
            mLapListData.get(0).setLap(lapTimeMillis, cumulativeTimeMillis);
            mLapListData.add(0, new LapTimeEntry());
            mLapsAdapter.notifyItemInserted(0);
            mLapsAdapter.notifyItemChanged(NORMAL_LAPS_DIFF);
            mLapsRecyclerView.scrollToPosition(0);
        }
        // The lap just completed always sits at index 1. Its number is the item count minus the
        // ongoing entry; after the first lap the count is 2, so "lap 1" is announced.
        if (Organizer.isAccessibilityEnabled()) {
            LapTimeEntry announce =
                    mLapListData.get(NORMAL_LAPS_DIFF);
            Organizer.showAccessibilityToast(getContext(), getLapTimeEntryContentDescription(announce,
                    mLapsAdapter.getItemCount() - NORMAL_LAPS_DIFF), 0);
        }
        showLapsInMultiWindowPortrait(mLapListData.size(), true, getView());
        notifyLapChange();
    }

    private static void instantiateStopwatch() {
        sStopwatch = new Stopwatch();
    }

    /**
     * Make time and laps visible.
     */
    private void makeFullTimeAndLapListVisible() {
        mFullTime.setVisibility(View.VISIBLE);
        mLapsRecyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Update notification to display current lap count
     */
    private void notifyLapChange() {
        // Nothing is sent while stopped. The count sent includes the ongoing entry.
        if (sStopwatch.getMode() != Stopwatch.RESET) {
            Intent intent = new Intent(getContext(),
                    StopwatchNotificationService.class);
            intent.putExtra(KEY_LAP_COUNT, mLapListData.size());
            Utils.startForegroundService(getContext(), intent);
        }
    }

    /**
     * Inflates the layout, sets up the buttons and the lap list and synchronizes the UI
     * and the notification with the current stopwatch state.
     *
     * @param inflater           the LayoutInflater service used to "inflate" the view layout
     * @param container          the parent view that this view fits into
     * @param savedInstanceState the bundle data
     * @return the newly created view
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        //Initialize layout elements
        View view;
        if (Utils.isInMultiWindowMode(getActivity())) {
            view = inflater.inflate(R.layout.stopwatch_multiwindow, container, false);
        } else {
            view = inflater.inflate(R.layout.stopwatch, container, false);
        }

        mScreenDensity = getResources().getDisplayMetrics().density;

        if (sStopwatch == null) {
            instantiateStopwatch();
        }

        mClock = (StopwatchCounter) view.findViewById(R.id.stopwatch_header);
        mLeftButton = (Button) view.findViewById(R.id.left_button);
        mRightButton = (Button) view.findViewById(R.id.right_button);
        mLapTimeMain = (TextView) view.findViewById(R.id.lap_timer);
        mFullTime = (TextView) view.findViewById(R.id.full_time_timer);
        mElevationContainer = view.findViewById(R.id.stopwatch_container);
        if (mElevationContainer != null) {
            mDividerLine = mElevationContainer.findViewById(R.id.divider_line);
        }
        // On landscape tablets the clock and the button margins are scaled to 90 %.
        if (AlarmUtil.isDeviceTablet(getActivity()) && Utils.isWindowLandscape(getActivity())) {
            Utils.adjustLayoutParams(getActivity(), mClock, 0.9f, 0.0f);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mLeftButton.getLayoutParams();
            params.setMarginStart((int) Utils.adjustDimen(getActivity(), params.getMarginStart(), 0.9f));
            params = (ViewGroup.MarginLayoutParams) mRightButton.getLayoutParams();
            params.setMarginEnd((int) Utils.adjustDimen(getActivity(), params.getMarginEnd(), 0.9f));
        }
        // A stopwatch rebuilt in onCreate is paused here once, and its notification is stopped.
        if (mIsNewlyCreated) {
            stopStopwatch(true);
            mIsNewlyCreated = false;
        }
        //Handle buttons primary action
        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (sStopwatch.getMode()) {
                    case Stopwatch.RESET:
                        restartStopwatch();
                        break;
                    case Stopwatch.PAUSED:
                        resumeStopwatch();
                        break;
                    case Stopwatch.RUNNING:
                        stopStopwatch(false);
                        break;
                    default:
                        break;
                }
                adjustUI();
            }
        });
        //Handles buttons secondary action
        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (sStopwatch.getMode()) {
                    case Stopwatch.PAUSED:
                        resetStopwatch();
                        break;
                    case Stopwatch.RUNNING:
                        handleLapTimeButton();
                        break;
                    default:
                        break;
                }
                adjustUI();
            }
        });

        //Initialize recycler view
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLapsRecyclerView = (RecyclerView) view.findViewById(R.id.laps_list);
        mLapsRecyclerView.setLayoutManager(mLinearLayoutManager);
        mLapsRecyclerView.addOnScrollListener(new OnScrollElevationChangeListener(this, mLinearLayoutManager));

        //Laps restored from shared preferences may already be available.
        mLapsAdapter = new LapAdapter(getActivity(), mLapListData);
        mLapsRecyclerView.setAdapter(mLapsAdapter);
        adjustUI();
        mLapsRecyclerView.smoothScrollToPosition(0);
        if (mLapsAdapter.getItemCount() > 0) {
            makeFullTimeAndLapListVisible();
        }
        updateMainTime();
        if (sStopwatch.getMode() == Stopwatch.PAUSED) {
            stopNotificationService();
        }
        // The service is started only when not stopped; startNotificationService checks the mode
        // itself.
        startNotificationService();
        showLapsInMultiWindowPortrait(mLapListData.size(), false, view);
        return view;
    }

    /**
     * Notify lap list about scroll changing elevation depending on the existence of scrolled items.
     * Divider line should be hidden if elevation exist, i.e Laps list is not at the top of the screen.
     *
     * @param isElevationNeeded true if the container should be elevated
     */
    @Override
    public void onScrollElevationChanged(boolean isElevationNeeded) {
        final View containerView = getActivity().findViewById(R.id.stopwatch_container);
        if (containerView != null) {
            final View dividerLine = containerView.findViewById(R.id.divider_line);
            if (dividerLine != null) {
                Resources res = getResources();
                float elevation = 0;
                if (isElevationNeeded) {
                    elevation = res.getDimension(R.dimen.container_elevation);
                }
                // The divider is hidden while the container is elevated and shown when the list is
                // at the top.
                dividerLine.setVisibility(isElevationNeeded ? View.GONE : View.VISIBLE);
                containerView.setElevation(elevation);
            }
        }
    }

    /**
     * Synchronizes the clock with the stopwatch, registers the notification receiver and
     * restores saved laps if needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        adjustUI();

        if (sStopwatch != null) {
            switch (sStopwatch.getMode()) {
                case Stopwatch.PAUSED:
                    mClock.setStopwatchTime(sStopwatch.getMillis());
                    break;
                case Stopwatch.RUNNING:
                    mClock.setStopwatchTime(sStopwatch.getMillis());
                    break;
                default:
                    break;
            }
        }
        // Paired with the unregisterReceiver call in onStop.
        registerStopwatchReceiver();

        SharedPreferences shareprefs = getActivity().getApplicationContext().
                getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        //Restore laps if orientation changed
        int currentLapCount = shareprefs.getInt(PREFS_LAP_COUNT, 0);
        //Reload laps from shared preferences if the list does not hold more entries than saved laps.
        if ((mLapListData.size() - currentLapCount) < NORMAL_LAPS_DIFF) {
            mLapListData.clear();
            addLaps(shareprefs);
            mLapsAdapter.notifyDataSetChanged();
        }
        showLapsInMultiWindowPortrait(mLapListData.size(), false, getView());
    }

    /**
     * During on stop the fragment is responsible for stopping timer.
     */
    @Override
    public void onStop() {
        //Record cleaning
        if (sStopwatch.getMode() == Stopwatch.RESET) {
            mLapListData.clear();
            mLapsRecyclerView.getAdapter().notifyDataSetChanged();
        }
        mClock.onStop();
        // Matches the registration done in onStart.
        getActivity().unregisterReceiver(mStopwatchIntentsBroadcastHandler);

        SharedPreferences shareprefs = getActivity().getApplicationContext().
                getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareprefs.edit();
        // The clear is applied first so that keys of an earlier session do not survive. The lap
        // and timing values below are then put into the emptied file.
        editor.clear();
        editor.apply();
        for (int i = 1; i < mLapListData.size(); i++) {
            editor.putLong(PREFS_LAP + (i), mLapListData.get(i).getLapTimeMs());
            editor.putLong(PREFS_LAP_TOTAL + (i), mLapListData.get(i).getTotalTimeMs());
        }
        //Don't count ongoing entry, since it is not completed lap.
        editor.putInt(PREFS_LAP_COUNT, mLapListData.size() - 1);
        // The timing values are written only while paused. In other modes the file holds only the
        // laps after the clear above.
        if (sStopwatch.getMode() == Stopwatch.PAUSED) {
            editor.putLong(PREFS_START_TIME, sStopwatch.getStartTimeMillis());
            editor.putLong(PREFS_PAUSE_TIME, sStopwatch.getPauseStartTimeMillis());
            editor.putLong(PREFS_SKIPPED_TIME, sStopwatch.getSkippedTimeMillis());
            editor.putLong(PREFS_LAST_LAP_TIME, sStopwatch.getLastLapTimeMillis());
            editor.putLong(PREFS_FASTEST_LAP_TIME, mLapListMinTime);
            editor.putLong(PREFS_SLOWEST_LAP_TIME, mLapListMaxTime);
        }
        editor.apply();
        super.onStop();
        // The screen-on flag is released together with the update timer.
        stopUpdateTimer();
    }

    /**
     * Method that registers StopwatchIntentBroadcastHandler.
     */
    private void registerStopwatchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Alarms.START_STOPWATCH);
        filter.addAction(Alarms.STOP_STOPWATCH);
        filter.addAction(Alarms.PAUSE_STOPWATCH);
        filter.addAction(Alarms.LAP_STOPWATCH);
        filter.addAction(Alarms.RESET_STOPWATCH);
        getActivity().registerReceiver(mStopwatchIntentsBroadcastHandler, filter);
    }

    /**
     * Method that flushes all info based stop watch after fragment - activity closing or flushing
     * before start.
     */
    private void resetStopwatch() {
        // A list of two or more entries means the multi-window laps layout was applied, so it is
        // undone before clearing.
        if (mLapListData.size() >= TWO_LAPS) {
            hideLapsInMultiWindowPortrait();
        }
        mLapListData.clear();
        if (validateViews(mElevationContainer, mDividerLine)) {
            mElevationContainer.setElevation(0);
            mDividerLine.setVisibility(View.VISIBLE);
        }
        mLapsRecyclerView.getAdapter().notifyDataSetChanged();
        sStopwatch.reset();

        SharedPreferences shareprefs = getActivity().getApplicationContext().
                getSharedPreferences(SHARE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shareprefs.edit();
        // All saved laps and timing values are dropped, so a later onCreate or onStart restores
        // nothing.
        editor.clear();
        editor.apply();

        mClock.onStop();
        // RESET_STOPWATCH_TIME (-1) tells the counter view to show its reset state.
        mClock.setStopwatchTime(RESET_STOPWATCH_TIME);
        updateMainTime();
        stopNotificationService();
    }

    /**
     * Method that restarts stopwatch running.
     */
    private void restartStopwatch() {
        //Reset min and max values.
        mLapListMaxTime = Long.MIN_VALUE;
        mLapListMinTime = Long.MAX_VALUE;
        // Resetting the mLap list
        mLapListData.clear();
        mLapsRecyclerView.getAdapter().notifyDataSetChanged();

        sStopwatch.start();
        mClock.setStopwatchTime(0);
        startNotificationService();
    }

    /**
     * Run stopwatch from its paused state.
     */
    private void resumeStopwatch() {
        // The counter is set to the paused value before resuming, so it continues from there
        // rather than from zero.
        mClock.setStopwatchTime(sStopwatch.getMillis());
        sStopwatch.resume();
        startNotificationService();
    }

    /**
     * Updates the clock header text and schedules an update of the digital counters.
     *
     */
    private void retrieveStopwatchString(long millis) {
        Activity activity = getActivity();
        if (activity != null) {
            // In multi-window mode the header text is not set; only the digital counters are
            // updated.
            if (!Utils.isInMultiWindowMode(activity)) {
                mClock.setStopWatchTimerText(millis);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateDigitalCounters();
                }
            });
        } else {
            Log.d(TAG, "Activity is null. This usually happens during testing.");
        }
    }

    private void showLapsInMultiWindowPortrait(int size, boolean visible, View root) {
        // After a lap button press only the first lap changes the layout.
        boolean showLaps = visible ? size == TWO_LAPS : size >= TWO_LAPS;
        if (showLaps && Utils.isInMultiWindowPortrait(getActivity())) {
            LinearLayout container = (LinearLayout) root.findViewById(R.id.stopwatch_container);
            RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            relParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            relParams.addRule(RelativeLayout.CENTER_VERTICAL);
            relParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
            container.setLayoutParams(relParams);
            makeFullTimeAndLapListVisible();
        }
    }

    /**
     * Start Notification service. Fragment has to control start and stop of service
     * since it has wider scope of control.
     */
    private void startNotificationService() {
        // The running flag is added only in mode 2, so its absence means paused.
        if (sStopwatch.getMode() != Stopwatch.RESET) {
            Intent intent = new Intent(getContext(),
                    StopwatchNotificationService.class);
            intent.putExtra("STOPWATCH", sStopwatch);
            intent.putExtra(KEY_LAP_COUNT, mLapListData.size());
            if (sStopwatch.getMode() == Stopwatch.RUNNING) {
                intent.putExtra(KEY_STOPWATCH_RUNNING, true);
            }
            Utils.startForegroundService(getContext(), intent);
        }
    }

    /**
     * After starting the stopwatch it runs a timer for updating dynamic labels.
     */
    private void startUpdateTimer() {
        // Only one update timer exists at a time. It fires every 50 ms on the timer thread and
        // posts the update to the UI thread, because views may only be touched there.
        if (mUpdateTimer == null) {
            setWakeLock(true);
            mUpdateTimer = new Timer();
            mUpdateTimer.schedule(new TimerTask() {
                private MainTimeUpdater mUpdater = new MainTimeUpdater();

                @Override
                public void run() {
                    getActivity().runOnUiThread(mUpdater);
                }
            }, 0, 50L);
        }
    }

    /**
     * Stop Notification service. Fragment has to control start and stop of service
     * since it has wider scope of control.
     */
    private void stopNotificationService() {
        // A stopped or paused stopwatch takes the notification service down; a running one keeps it.
        if (sStopwatch.getMode() != Stopwatch.RUNNING) {
            getContext().stopService(new Intent(getContext(), StopwatchNotificationService.class));
        }
    }

    /**
     * Pause the stopwatch and stop or update the notification.
     *
     * @param stopNotification true to stop the notification service, false to show paused state
     */
    private void stopStopwatch(boolean stopNotification) {
        sStopwatch.pause();
        // The counter view is stopped with the stopwatch; stopNotification picks between removing
        // the notification and showing it paused.
        mClock.onStop();
        if (stopNotification) {
            stopNotificationService();
        } else {
            pauseNotificationService();
        }
    }

    /**
     * Stop updating values in UI.
     */
    private void stopUpdateTimer() {
        if (mUpdateTimer != null) {
            setWakeLock(false);
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    private void handleLapTimeButton() {
        if (mLapsAdapter.getItemCount() < MAX_LAPS) {
            // Order matters: the first call reads the finished lap's length without resetting it.
            // The second call resets the lap timer for the next lap.
            long lapTimeMs = sStopwatch.getLapMillis(false);
            //Reset lap timer.
            sStopwatch.getLapMillis(true);
            insertNewLap(lapTimeMs, sStopwatch.getMillis());
        }
    }

    /**
     * Show stopwatch paused state with updated lap count
     */
    private void pauseNotificationService() {
        // Only a paused stopwatch restarts the service to show the paused state.
        if (sStopwatch.getMode() == Stopwatch.PAUSED) {
            Intent intent = new Intent(getContext(), StopwatchNotificationService.class);
            Utils.startForegroundService(getContext(), intent);
        }
    }

    /**
     * Updates clocks digital time.
     */
    private void updateDigitalCounters() {
        // Set the full time
        mFullTime.setText(TimeFormatter.getStopwatchString(sStopwatch.getMillis(),
                true, mLocale, false).first);
        // Set the lap time
        String time = TimeFormatter.getStopwatchString(
                (sStopwatch.getMillis() - sStopwatch.getLastLapTimeMillis()),
                true, mLocale, false).first;
        if (!Utils.isInMultiWindowMode(getActivity())) {
            float fontScale = getResources().getConfiguration().fontScale;
            mLapTimeMain.setLetterSpacing(SPACING_NUMBERS_VALUE);
            //If length of formatted string is higher that default max size then apply smaller text.
            if (time.length() > DEFAULT_STRING_TIME_SIZE) {
                mLapTimeMain.setTextSize(getResources().getDimensionPixelSize(R.dimen.
                        stop_watch_lap_time_extended_text_size) / mScreenDensity / fontScale);
            } else {
                mLapTimeMain.setTextSize(getResources().getDimension(R.dimen.
                        stop_watch_lap_time_text_size) / mScreenDensity / fontScale);
            }
        }
        // Shrink the last two digits
        SpannableString spanString = new SpannableString(time);
        // Assumes the formatted time has at least two characters. The last two are drawn at 75 %
        // size.
        spanString.setSpan(new RelativeSizeSpan(0.75f),
                time.length() - 2,
                time.length(), 0);
        mLapTimeMain.setText(spanString);
        if (Organizer.isAccessibilityEnabled()) {
            // The content descriptions are built by parsing the text just displayed back into
            // milliseconds.
            String mainContentDescription = sStopwatch.getMillis() == 0 ? getString(R.string.accessibility_stopwatch_not_started) :
                    TimeFormatter.getContentDescription(getResources(),
                            TimeFormatter.parseTimeToMillis(mLapTimeMain.getText().toString()));
            mLapTimeMain.setContentDescription(mainContentDescription);
            String fullContentDescription =
                    getString(R.string.accessibility_stopwatch_total_time) +
                            TimeFormatter.getContentDescription(getResources(),
                                    TimeFormatter.parseTimeToMillis(mFullTime.getText().toString()));
            mFullTime.setContentDescription(fullContentDescription);
        }
    }

    /**
     * Method that updates time of minor and main stopwatch labels and the ongoing lap.
     * A negative time resets the stopwatch.
     */
    private void updateMainTime() {
        long mainTimeMillis = sStopwatch.getMillis();
        // A negative time resets the stopwatch, and adjustUI refreshes the buttons for the new
        // mode. Labels are formatted only for non-negative values.
        if (mainTimeMillis < 0) {
            Log.e(TAG, "Time is less than zero. Resetting stopwatch");
            sStopwatch.reset();
            mainTimeMillis = sStopwatch.getMillis();
            adjustUI();
        }
        if (mainTimeMillis >= 0) {
            retrieveStopwatchString(mainTimeMillis);
        }
        //Check if ongoing lap time can be updated
        if (!mLapListData.isEmpty() && mLinearLayoutManager.findFirstVisibleItemPosition() == 0) {
            LapAdapter.LapViewHolder holder =
                    (LapAdapter.LapViewHolder) mLapsRecyclerView.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                holder.tickOngoingLap(mLapListData);
            }
        }
    }

    /**
     * Check that following views are not null.
     *
     * @param views list of comparable views
     * @return true if all views != null else false
     */
    private boolean validateViews(View... views) {
        // An empty argument list yields true.
        boolean viewAreValid = true;
        for (View view : views) {
            viewAreValid = (viewAreValid && view != null);
        }
        return viewAreValid;
    }

    /**
     * Enables the options menu for this fragment.
     *
     * @param savedInstanceState the bundle data
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clears the menu so that menu items of the host activity are not visible in this fragment.
     *
     * @param menu     menu to display to user.
     * @param inflater Xml inflater service
     */
    @Override
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        // Clearing hides the host activity's menu items while this fragment shows.
        menu.clear();
    }

    /**
     * Handles the intent the activity was started with.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The start action in this intent is rewritten by handleStopwatchIntent, so it is not
        // acted on twice.
        handleStopwatchIntent(getActivity().getIntent());
    }

    /**
     * Keeps the screen on while the stopwatch is updating.
     *
     * @param set true to keep the screen on, false to release it
     */
    public void setWakeLock(boolean set) {
        // When the activity is hosted inside a parent activity, the flag is set on the parent's
        // window.
        Activity activityRef = getActivity().getParent();
        if (activityRef == null) {
            activityRef = getActivity();
        }

        Window appRootWindow = activityRef.getWindow();
        WindowManager.LayoutParams winParams = appRootWindow.getAttributes();
        if (set) {
            // If the keep-screen-on flag was already set by someone else, mShareWakeLock records
            // that, so releasing later leaves the flag in place.
            if ((winParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    == WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
                mShareWakeLock = true;
                winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            } else {
                winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                mShareWakeLock = false;
            }
        } else if (!mShareWakeLock) {
            winParams.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        appRootWindow.setAttributes(winParams);
    }

    /**
     * Shows the given time and adds a lap entry with it. This method is used during tests.
     *
     * @param time that is written
     */
    void testMainTime(final long time) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                retrieveStopwatchString(time);
                mLapsRecyclerView.setVisibility(View.VISIBLE);
                StopwatchFragment.LapTimeEntry lapTimeEntry =
                        new StopwatchFragment.LapTimeEntry(time, time);
                // The test entry is inserted as a completed entry at position 0, ahead of any
                // ongoing entry.
                mLapListData.add(0, lapTimeEntry);
                mLapsRecyclerView.getAdapter().notifyItemInserted(0);
                mLapsRecyclerView.smoothScrollToPosition(0);
            }
        });
    }

    /**
     * Helper class that allows to make stopwatch updater run on UI Thread.
     */
    private class MainTimeUpdater implements Runnable {
        MainTimeUpdater() {
        }

        @Override
        public void run() {
            updateMainTime();
        }
    }

    /**
     * Adapter for stopwatch laps.
     */
    private class LapAdapter extends RecyclerView.Adapter<LapAdapter.LapViewHolder> {

        private LayoutInflater mInflater;

        private List<LapTimeEntry> mLapListData;

        private NumberFormat mNumberFormat;

        private String mFormattedZero;

        LapAdapter(Context context, List<LapTimeEntry> list) {
            mInflater = LayoutInflater.from(context);
            mLapListData = list;
            mNumberFormat = NumberFormat.getInstance(mLocale);
            mFormattedZero = mNumberFormat.format(0L);
        }

        @Override
        public int getItemCount() {
            return mLapListData.size();
        }

        @Override
        public void onBindViewHolder(LapViewHolder holder, int position) {
            // Guards against binding a position beyond the current list, which is logged and
            // skipped.
            if (getItemCount() <= position) {
                Log.e(TAG, "Count " + getItemCount() + " <= position " + position);
                return;
            }
            holder.bindLap(mLapListData, position);
        }

        @Override
        public LapViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view = mInflater.inflate(R.layout.lap_item, viewGroup, false);
            return new LapViewHolder(view);
        }

        class LapViewHolder extends RecyclerView.ViewHolder {

            TextView mLapNumber;
            TextView mLapTime;
            TextView mTotalTime;

            LapViewHolder(View itemView) {
                super(itemView);
                mLapNumber = (TextView) itemView.findViewById(R.id.lap_number);
                mLapTime = (TextView) itemView.findViewById(R.id.lap_time);
                mTotalTime = (TextView) itemView.findViewById(R.id.total_time);
            }

            void bindLap(List<LapTimeEntry> list, int position) {
                LapTimeEntry entry = list.get(position);
                // Rows are numbered from the bottom, so the ongoing entry at position 0 gets the
                // highest number. For 4 items, positions 0..3 show 4..1; numbers below 10 get a
                // localized leading zero, as in "04.".
                int listpos = getItemCount() - position;
                String lapNumber = mNumberFormat.format(listpos) + ".";
                if (listpos < 10) {
                    lapNumber = mFormattedZero + lapNumber;
                }
                mLapNumber.setText(lapNumber);
                updateTime(entry, position);

                // Every bind moves focus back to the right (reset/lap) button.
                mRightButton.requestFocus();
            }

            void tickOngoingLap(List<LapTimeEntry> list) {
                LapTimeEntry entry = list.get(0);
                if (entry.isOngoing()) {
                    updateTime(entry, 0);
                }
            }

            /**
             * Update UI to reflect changes in lap time/total time.
             *
             * @param lap      lap entry to show
             * @param position adapter position of the entry
             */
            void updateTime(LapTimeEntry lap, int position) {
                mLapTime.setText(lap.getLapTime());
                mTotalTime.setText(lap.getTotalTime());
                if (Organizer.isAccessibilityEnabled() && isResumed()) {
                    String contentDescription = getString(R.string.lap) + (getItemCount() - position);
                    mLapNumber.setContentDescription(contentDescription);
                    mLapTime.setContentDescription(
                            TimeFormatter.getContentDescription(getResources(), lap.getLapTimeMs()));
                    mTotalTime.setContentDescription(
                            TimeFormatter.getContentDescription(getResources(), lap.getTotalTimeMs()));
                }
            }
        }
    }

    /**
     * Holder class for stopwatch laps.
     */
    public class LapTimeEntry {
        private String mLapTime;
        private long mLapTimeMs;
        private String mTotalTime;
        private long mTotalTimeMs;
        private boolean mOngoing;

        /**
         * Creates an entry of ongoing lap (i.e. ticking)
         */
        LapTimeEntry() {
            this(0, 0, true);
        }

        /**
         * Creates an entry for completed lap (i.e. no longer ticking)
         *
         * @param lapTimeMs
         * @param totalTimeMs
         */
        LapTimeEntry(long lapTimeMs, long totalTimeMs) {
            this(lapTimeMs, totalTimeMs, false);
        }

        /**
         * Creates an entry with the given times and ongoing state.
         *
         * @param lapTimeMs
         * @param totalTimeMs
         * @param ongoing
         */
        LapTimeEntry(long lapTimeMs, long totalTimeMs, boolean ongoing) {
            mOngoing = ongoing;
            updateLap(lapTimeMs, totalTimeMs);
        }

        /**
         * Returns formatted lap time.
         */
        String getLapTime() {
            if (mOngoing) {
                // Lap time entry for ongoing lap.
                // Update lap time.
                long lapMillis = sStopwatch.getLapMillis(false);
                // The displayed ongoing lap time only grows; a smaller reading than the stored one
                // is ignored.
                if (lapMillis > mLapTimeMs) {
                    // Show lap total for current lap.
                    mLapTimeMs = lapMillis;
                    mLapTime = TimeFormatter
                            .getStopwatchString(lapMillis, true, mLocale, false).first;
                }
            }
            return mLapTime;
        }

        /**
         * Returns lap time in ms.
         */
        long getLapTimeMs() {
            return mLapTimeMs;
        }

        /**
         * Returns formatted total time.
         */
        String getTotalTime() {
            // Unlike lap time, the ongoing total is recomputed from the stopwatch on every call.
            if (mOngoing) {
                // Lap time entry for ongoing lap.
                // Update total time for ongoing lap.
                mTotalTimeMs = sStopwatch.getMillis();
                mTotalTime =
                        TimeFormatter.getStopwatchString(
                                mTotalTimeMs, true, mLocale, false).first;
            }
            return mTotalTime;
        }

        /**
         * Returns total time in ms.
         */
        long getTotalTimeMs() {
            return mTotalTimeMs;
        }

        /**
         * Returns true if entry is not complete.
         */
        boolean isOngoing() {
            return mOngoing;
        }

        /**
         * Set lap time for completed lap (i.e. when lap button is pressed).
         *
         * @param lapTimeMs
         * @param totalTimeMs
         */
        void setLap(long lapTimeMs, long totalTimeMs) {
            // Freezing the entry stops getLapTime and getTotalTime from reading the live
            // stopwatch.
            mOngoing = false;
            updateLap(lapTimeMs, totalTimeMs);
        }

        /**
         * Set lap time for both the current lap and completed laps.
         *
         * @param lapMillis
         * @param totalMillis
         */
        void updateLap(long lapMillis, long totalMillis) {
            mLapTimeMs = lapMillis;
            mLapTime = TimeFormatter.getStopwatchString(
                    lapMillis, true, mLocale, false).first;
            mTotalTimeMs = totalMillis;
            mTotalTime = TimeFormatter.getStopwatchString(
                    totalMillis, true, mLocale, false).first;
        }
    }


}
