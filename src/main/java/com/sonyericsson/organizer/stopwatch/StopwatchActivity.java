/*
 * Runs a stopwatch screen whose single static Stopwatch outlives fragment instances. Button clicks
 * and broadcast intents go through start, stop, lap and reset helpers, and each ends in adjustUI,
 * which sets the buttons and starts or stops a 100 ms timer. That timer redraws the main clock and
 * the top lap row on the UI thread. The lap list keeps the ongoing lap at index 0 and the newest
 * completed lap at index 1. onDestroy saves completed laps to shared preferences, and onCreate
 * restores them only if the static stopwatch still exists.
 */
package com.sonyericsson.organizer.stopwatch;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.IMainScreenFragment;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.components.FadingListView;
import com.sonyericsson.organizer.components.StopwatchClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Outer activity whose body only holds the nested stopwatch fragment.
 */
public class StopwatchActivity extends Activity {

	/**
	 * Fragment holding all stopwatch UI, lap bookkeeping, screen-on handling and notification
	 * service control.
	 */
	public static class StopwatchFragment extends Fragment implements IMainScreenFragment {

		/**
		 * Compared against the adapter count, which includes the ongoing-lap row, so at most 98
		 * completed laps are stored.
		 */
		private static final int MAX_LAPS = 99;
		private static final String TAG = "Stopwatch";
		/**
		 * Passed to the clock on reset in place of a real elapsed time.
		 */
		public static final int RESET_STOPWATCH_TIME = -1;
		/**
		 * Preference keys: per-lap keys are suffixed with a 1-based index, e.g. LAP + 1 gives
		 * "lap1" and RANK + 1 gives "rank1".
		 */
		public static final String LAP_COUNT = "count";
		public static final String LAP = "lap";
		public static final String RANK = "rank";
		public static final String SHARE_PREF = "stopwatch";
		/**
		 * Static so a running stopwatch survives fragment and activity re-creation; stays null
		 * until the first onCreateView.
		 */
		private static Stopwatch sStopwatch;
		private StopwatchClock mClock;
		private Button mLeftButton;
		private Button mRightButton;
		private FadingListView mLapsListView;
		private LapAdapter mLapsAdapter;
		private Timer mUpdateTimer;
		private boolean mShareWakeLock;
		float mScreenDensity;

		// Longest amount of time for a single lap
		private static long sLapListMaxTime = Long.MIN_VALUE;

		// Shortest amount of time for a single lap
		private static long sLapListMinTime = Long.MAX_VALUE;

		/**
		 * Set when a lap is recorded and cleared by getView after it animates the top row once.
		 */
		private boolean mAnimateLap;

		/**
		 * Backing list of the lap adapter; adapter add, insert and clear change it, and onDestroy
		 * reads it directly.
		 */
		private List<LapTimeEntry> mLapListData;

		/**
		 * Registered in onResume and unregistered in onPause, so broadcasts only act while the
		 * fragment is resumed.
		 */
		private BroadcastReceiver mStopwatchIntentsBroadcastHandler = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StopwatchFragment.this.handleStopwatchIntent(intent);
			}
		};

		/**
		 * Dispatches on the intent action to the same helpers the buttons use; a null or unknown
		 * action matches no branch.
		 */
		private void handleStopwatchIntent(Intent intent) {
			String action = intent.getAction();
			if (Alarms.SHOW_STOPWATCH.equals(action)) {
				// nothing to do
			} else if (Alarms.START_STOPWATCH.equals(action)) {
				startStopwatch();
			} else if (Alarms.STOP_STOPWATCH.equals(action)) {
				stopStopwatch();
			} else if (Alarms.LAP_STOPWATCH.equals(action)) {
				// Only a running stopwatch takes laps, as the lap button allows.
				if (sStopwatch.getMode() == Stopwatch.RUNNING) {
					handleLapTimeButton();
				}
			} else if (Alarms.RESET_STOPWATCH.equals(action)) {
				resetStopwatch();
			}
			// Runs for every action, including SHOW, so the buttons and update timer always match
			// the current mode.
			adjustUI(false);
		}

		@SuppressWarnings("javadoc")
		private static class LapTimeEntry {
			/**
			 * Rank values: FIRST marks the fastest lap and LAST the slowest, matching the labels
			 * used when rows are drawn.
			 */
			public static final int MIDDLE = 0;
			public static final int FIRST = 1;
			public static final int LAST = 2;

			private String mLapTime;
			private int mRank;
			private long mLapTimeMs;

			/**
			 * Create LapTimeEntry using lap time in milliseconds
			 *
			 * @param lapTime
			 * 		Lap time in milliseconds
			 * @param rank
			 * 		Rank of lap compared to all other laps
			 */
			public LapTimeEntry(long lapTime, int rank) {
				mLapTimeMs = lapTime;
				// Formatted once here because a completed lap's time never changes.
				mLapTime = TimeFormatter.getStopwatchString(lapTime, true, Locale.getDefault(), false).first;
				mRank = rank;
			}

			public String getLapTime() {
				return mLapTime;
			}

			public long getLapTimeMs() {
				return mLapTimeMs;
			}

			public int getRank() {
				return mRank;
			}

			public void setRank(int rank) {
				mRank = rank;
			}
		}

		/**
		 * LapTimeEntry instance for use with ongoing lap time
		 *
		 */
		private static class OngoingLapTimeEntry extends LapTimeEntry {

			/**
			 * Its own lap time and rank stay 0, so it always ranks as MIDDLE; only the displayed
			 * text is live.
			 */
			Stopwatch mStopWatch;
			/**
			 * MIN_VALUE makes sure the first getLapTime call always formats a string.
			 */
			long mLastTime = Long.MIN_VALUE;
			String mLastTimeString;

			/**
			 * @param s
			 * 		Stopwatch object
			 */
			public OngoingLapTimeEntry(Stopwatch s) {
				super(0, 0);
				mStopWatch = s;
			}

			@Override
			public String getLapTime() {
				// Reformats only when the millisecond value changed, so repeated redraws within
				// the same value reuse the cached string.
				long currentTime = mStopWatch.getLapMillis(false);
				if (currentTime != mLastTime) {
					mLastTimeString = TimeFormatter.getStopwatchString(currentTime, true, Locale.getDefault(), false).first;
					mLastTime = currentTime;
				}
				return mLastTimeString;
			}
		}

		private static void instantiateStopwatch() {
			sStopwatch = new Stopwatch();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// A retained fragment is kept across configuration changes, so onCreate and onDestroy
			// and the saved-laps path do not run on rotation.
			setRetainInstance(true);
			mLapListData = new ArrayList<LapTimeEntry>();
			// With no static stopwatch there is no running timing to match, so saved laps are not
			// restored.
			if (sStopwatch != null) {
				// Restore stopwatch laps upon return to activity.
				SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(SHARE_PREF,
						Context.MODE_PRIVATE);
				int count = sp.getInt(LAP_COUNT, 0);
				if (count > 0) {

					// Rebuilds the layout handleLapTimeButton creates: ongoing entry at 0, then
					// saved laps 1..count in their saved order, newest first.
					mLapListData.add(new OngoingLapTimeEntry(sStopwatch));
					for (int i = 1; i <= count; i++) {
						mLapListData.add(new LapTimeEntry(sp.getLong(LAP + i, 0), sp.getInt(RANK + i, 0)));
					}
				}
			}
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			// Lets the host call the menu callbacks; actual menu contents come from
			// updateOptionsMenu.
			setHasOptionsMenu(true);
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			// nothing to do
		}

		@Override
		public void updateOptionsMenu(Menu menu, MenuInflater inflater) {
			// Clears the menu first; outside tablet mode the base fragment callback then fills it,
			// otherwise it stays empty.
			menu.clear();
			if (!Organizer.isTabletMode()) {
				super.onCreateOptionsMenu(menu, inflater);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View stopwatchView = inflater.inflate(R.layout.stopwatch, container, false);
			mScreenDensity = this.getResources().getDisplayMetrics().density;
			if (sStopwatch == null) {
				instantiateStopwatch();
			}
			mClock = (StopwatchClock) stopwatchView.findViewById(R.id.stopwatch_header);
			mLeftButton = (Button) stopwatchView.findViewById(R.id.left_button);
			mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Left button toggles: RESET starts, PAUSED resumes after pushing the current
					// elapsed time to the clock, RUNNING pauses.
					switch (sStopwatch.getMode()) {
					case Stopwatch.RESET:
						startStopwatch();
						break;
					case Stopwatch.PAUSED:
						mClock.setStopwatchTime(sStopwatch.getMillis(), true);
						sStopwatch.resume();
						startNotificationService();
						break;
					case Stopwatch.RUNNING:
						stopStopwatch();
						break;
					default:
						break;
					}
					adjustUI(false);
				}
			});
			mRightButton = (Button) stopwatchView.findViewById(R.id.right_button);
			mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Right button is Reset while paused and Lap while running; adjustUI disables
					// it in the RESET mode.
					switch (sStopwatch.getMode()) {
					case Stopwatch.RESET:
						assert false; // This case never happens
						break;
					case Stopwatch.PAUSED:
						resetStopwatch();
						break;
					case Stopwatch.RUNNING:
						handleLapTimeButton();
						break;
					default:
						break;
					}
					adjustUI(false);
				}
			});
			mLapsListView = (FadingListView) stopwatchView.findViewById(R.id.laps_list);
			// Built over mLapListData so laps restored in onCreate appear as soon as the view
			// exists.
			mLapsAdapter = new LapAdapter(this.getActivity(), R.layout.lap_item, mLapListData, inflater);
			mLapsListView.setAdapter(mLapsAdapter);
			adjustUI(true);
			mLapsListView.setSelection(0);
			updateMainTime(getActivity().getApplicationContext());
			// Starts the notification service only when the restored stopwatch is not in RESET
			// mode.
			startNotificationService();
			return stopwatchView;
		}

		/**
		 * Min and max statistics and the lap list are cleared before starting so a new run never
		 * ranks against old laps.
		 */
		private void startStopwatch() {
			// Reset the lap statistics and the laps list
			sLapListMaxTime = Long.MIN_VALUE;
			sLapListMinTime = Long.MAX_VALUE;
			mLapsAdapter.clear();

			sStopwatch.start();
			mClock.setStopwatchTime(0, true);

			startNotificationService();
		}

		/**
		 * Pauses timing, freezes the clock display, then removes the notification while the mode
		 * is PAUSED, which stopNotificationService needs.
		 */
		private void stopStopwatch() {
			sStopwatch.pause();
			mClock.onPause();
			mClock.updateStopwatchUI();

			stopNotificationService();
		}

		private void resetStopwatch() {
			// Stopped before the reset, while the mode is still non-zero.
			stopNotificationService();
			mLapsAdapter.clear();
			mLapsListView.setHeaderDividersEnabled(false);
			sStopwatch.reset();
			mClock.onPause();
			mClock.setStopwatchTime(RESET_STOPWATCH_TIME, false);
			// Redraws the main time from the freshly reset stopwatch.
			updateMainTime(getActivity().getApplicationContext());
		}

		@Override
		public void onStart() {
			super.onStart();
			adjustUI(true);
		}

		@Override
		public void onResume() {

			// Retrieve Rank information from list
			int lapsCount = mLapsAdapter.getCount();
			// More than two rows means the ongoing row plus at least two completed laps; index 0
			// is skipped as the ongoing row.
			if (lapsCount > 2) {
				for (int i = lapsCount - 1; i > 0; i--) {
					LapTimeEntry item = mLapsAdapter.getItem(i);
					if (item.getLapTimeMs() == sLapListMaxTime) {
						item.setRank(LapTimeEntry.LAST);
					} else if (item.getLapTimeMs() == sLapListMinTime) {
						item.setRank(LapTimeEntry.FIRST);
					} else {
						item.setRank(LapTimeEntry.MIDDLE);
					}
				}
			}

			// Verify that previous time is used.
			if (sStopwatch != null) {
				// Restores the clock from the shared stopwatch; the second argument is true only
				// while running.
				switch (sStopwatch.getMode()) {
				case Stopwatch.PAUSED:
					mClock.setStopwatchTime(sStopwatch.getMillis(), false);
					break;
				case Stopwatch.RUNNING:
					mClock.setStopwatchTime(sStopwatch.getMillis(), true);
					break;
				default:
					break;
				}
			}
			registerStopwatchReceiver();
			// Also applies the action of the intent that launched the activity, once: it is then
			// rewritten to the show action. Unknown or null actions only refresh the UI.
			handleStopwatchIntent(getActivity().getIntent());
			getActivity().getIntent().setAction(Alarms.SHOW_STOPWATCH);

			super.onResume();
		}

		/**
		 * Register for broadcast directed at stopwatch.
		 */
		private void registerStopwatchReceiver() {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Alarms.START_STOPWATCH);
			intentFilter.addAction(Alarms.STOP_STOPWATCH);
			intentFilter.addAction(Alarms.LAP_STOPWATCH);
			intentFilter.addAction(Alarms.RESET_STOPWATCH);
			getActivity().registerReceiver(mStopwatchIntentsBroadcastHandler, intentFilter);
		}

		@Override
		public void onPause() {
			// A reset stopwatch keeps no laps, so onDestroy would save an empty list.
			if (sStopwatch.getMode() == Stopwatch.RESET) {
				mLapsAdapter.clear();
			}
			mClock.onPause();

			getActivity().unregisterReceiver(mStopwatchIntentsBroadcastHandler);

			super.onPause();
		}

		@Override
		public void onStop() {
			super.onStop();
			// Stopping the timer also releases the keep-screen-on flag it set.
			stopUpdateTimer();
		}

		/**
		 * Overwrites all saved laps with the current list. Index 0 is the ongoing row and is
		 * skipped, e.g. [ongoing, 12300, 10000] saves lap1=12300, lap2=10000 and count=2. An empty
		 * list saves count -1, which onCreate's count > 0 test ignores.
		 */
		@Override
		public void onDestroy() {
			SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences(SHARE_PREF,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.clear();
			edit.apply();
			for (int i = 1; i < mLapListData.size(); i++) {
				edit.putLong(LAP + i, mLapListData.get(i).mLapTimeMs);
				edit.putInt(RANK + i, mLapListData.get(i).mRank);
			}
			edit.putInt(LAP_COUNT, mLapListData.size() - 1);
			edit.apply();
			super.onDestroy();
		}

		/**
		 * Not started in RESET mode; the stopwatch object is passed to the service as the
		 * STOPWATCH extra.
		 */
		private void startNotificationService() {
			if (sStopwatch.getMode() != Stopwatch.RESET) {
				Intent i = new Intent(getActivity().getApplicationContext(), StopwatchNotificationService.class);
				i.putExtra("STOPWATCH", sStopwatch);
				getActivity().getApplicationContext().startService(i);
			}
		}

		/**
		 * Guarded by mode, so callers must call it before resetting the stopwatch.
		 */
		private void stopNotificationService() {
			if (sStopwatch.getMode() != Stopwatch.RESET) {
				getActivity().getApplicationContext().stopService(
						new Intent(getActivity().getApplicationContext(), StopwatchNotificationService.class));
			}
		}

		/**
		 * Called every 100 ms while running, so it redraws only the clock text and the top lap row
		 * instead of refreshing the whole list.
		 */
		private void updateMainTime(Context context) {
			long time = sStopwatch.getMillis();
			// Don't assert on a negative time; reset the stopwatch instead.
			if (time < 0) {
				Log.e(TAG, "Time is less than zero. Resetting stopwatch");
				sStopwatch.reset();
				time = sStopwatch.getMillis();
				adjustUI(true);
			}
			if (time >= 0) {
				retrieveStopwatchString(time, context);
			}
			if (mLapsAdapter.getCount() > 0) {
				View view = mLapsListView.getChildAt(0);
				// Because you can scroll the list while the stopwatch runs, you
				// have to determine if the view to be updated is the most
				// recently added view. Only if the current lap view is the most
				// recent, obviously at the top of the list, update it. This
				// eliminates the view flickering.
				if (view != null && mLapsListView.getFirstVisiblePosition() == 0) {
					// The tag is the LapViewHolder that getView attaches to each row it inflates.
					LapViewHolder viewHolder = (LapViewHolder) view.getTag();
					LapTimeEntry lte = mLapsAdapter.getItem(0);
					viewHolder.mLapTime.setText(lte.getLapTime());
				}
			}
		}

		/**
		 * Called only while running; records the lap, updates the min and max statistics, re-ranks
		 * every completed lap and scrolls to the top.
		 */
		private void handleLapTimeButton() {
			// Store the lap only if less than 99 laps stored
			if (mLapsAdapter.getCount() < MAX_LAPS) {
				// Get the lap mark and add it to the list of laps
				long lapTimeMillis = sStopwatch.getLapMillis(true);

				// If this is the first time the Laps button has been clicked,
				// insert the running stopwatch and display the listview.
				if (mLapsAdapter.getCount() == 0) {
					// Added once so completed laps always insert at index 1, giving a newest-first
					// list below the ongoing row.
					mLapsAdapter.add(new OngoingLapTimeEntry(sStopwatch));
				}
				// Longer lap time
				if (lapTimeMillis > sLapListMaxTime) {
					sLapListMaxTime = lapTimeMillis;
				} else if (lapTimeMillis < sLapListMinTime) { // Shorter time
					sLapListMinTime = lapTimeMillis;
				}
				// Animate the insertion of the new lap into the list
				mAnimateLap = true;
				LapTimeEntry entry = new LapTimeEntry(lapTimeMillis, 0);
				mLapsAdapter.insert(entry, 1);
				int lapsCount = mLapsAdapter.getCount();
				// Any lap equal to the max is LAST even if it also equals the min, so equal laps
				// all rank LAST.
				if (lapsCount > 2) {
					for (int i = lapsCount - 1; i > 0; i--) {
						LapTimeEntry item = mLapsAdapter.getItem(i);
						if (item.getLapTimeMs() == sLapListMaxTime) {
							item.setRank(LapTimeEntry.LAST);
						} else if (item.getLapTimeMs() == sLapListMinTime) {
							item.setRank(LapTimeEntry.FIRST);
						} else {
							item.setRank(LapTimeEntry.MIDDLE);
						}
					}

				} else {
					sLapListMaxTime = lapTimeMillis;
					sLapListMinTime = lapTimeMillis;
				}
				mLapsListView.setSelection(0);
			}
			// If accessibility is enabled describe with toast
			if (Organizer.isAccessibilityEnabled()) {
				// Item 1 is the newest completed lap; its number is count-1 because row 0 is the
				// ongoing lap.
				LapTimeEntry item = mLapsAdapter.getItem(1);
				Organizer.showAccessibilityToast(getActivity(), getLapTimeEntryContentDescription(item, mLapsAdapter.getCount() - 1),
						Toast.LENGTH_SHORT);
			}

		}

		/**
		 * Generates and returns a LapTime entry lap time description to be used
		 * as content description
		 *
		 * @param item
		 * 		LapTimeEntry to use
		 * @param lapNumber
		 * 		Number of the lap
		 *
		 * @return the spoken description of the lap
		 */
		private String getLapTimeEntryContentDescription(LapTimeEntry item, int lapNumber) {
			// Splits the millisecond value into spoken parts. For 3,723,456 ms: h = 1, m = 62 - 60
			// = 2, s = 3723 - 62*60 = 3, tenths = 456 / 100 = 4. Hour and minute parts are spoken
			// only when non-zero, seconds always, tenths only when non-zero.
			String rankText = "";
			StringBuffer sb = new StringBuffer();
			int h = (int) Math.floor(item.getLapTimeMs() / (3600.0 * 1000));
			int m = (int) (Math.floor(item.getLapTimeMs() / (60.0 * 1000))) - h * 60;
			int s = (int) (Math.floor(item.getLapTimeMs() / (1000.0)) - (m + h * 60) * 60);
			int milois = (int) (item.getLapTimeMs() % 1000L / 100L);

			if (h > 0) {
				if (h == 1) {
					sb.append(" ").append(getResources().getString(R.string.hour));
				} else if (h > 1) {
					sb.append(" ").append(getResources().getString(R.string.hours, h));
				}
				sb.append(" ");
			}
			if (m > 0) {
				if (m == 1) {
					sb.append(" ").append(getResources().getString(R.string.minute));
				} else if (m > 1) {
					sb.append(" ").append(getResources().getString(R.string.minutes, m));
				}
				sb.append(" ");
			}
			if (s > 0) {
				sb.append(" ").append(getResources().getString(R.string.seconds, s));
			} else {// All answers should be in context: "x seconds"
				sb.append(" ").append(getResources().getString(R.string.seconds, 0));
			}
			if (milois > 0) {
				sb.append(" ").append(getResources().getString(R.string.tenths, milois));
			}

			String lapTime = sb.toString();

			switch (item.getRank()) {
			case LapTimeEntry.FIRST:
				rankText = getResources().getString(R.string.stopwatch_fastest_lap);
				break;
			case LapTimeEntry.LAST:
				rankText = getResources().getString(R.string.stopwatch_slowest_lap);
				break;
			default:
				break;
			}

			// Fastest or slowest rank text goes between the lap number and the time; middle laps
			// get no rank text.
			return rankText.isEmpty() ? (getResources().getString(R.string.lap) + " " + lapNumber + " " + lapTime)
					: getResources().getString(R.string.lap) + " " + lapNumber + " " + rankText + " " + lapTime;
		}

		/**
		 * Runnable posted to the UI thread because Timer tasks run on a background thread and
		 * cannot touch views.
		 */
		private class MainTimeUpdater implements Runnable {

			private Context context;

			public MainTimeUpdater(Context context) {
				this.context = context;
			}

			@Override
			public void run() {
				updateMainTime(context);
			}
		}

		/**
		 * Only one timer exists at a time; it fires immediately and then every 100 ms, and it sets
		 * the keep-screen-on flag for as long as it runs.
		 */
		private void startUpdateTimer() {
			if (mUpdateTimer == null) {
				setWakeLock(true);
				mUpdateTimer = new Timer();
				mUpdateTimer.schedule(new TimerTask() {
					private MainTimeUpdater mUpdater = new MainTimeUpdater(getActivity().getApplicationContext());

					@Override
					public void run() {
						getActivity().runOnUiThread(mUpdater);
					}
				}, 0, 100);
			}
		}

		/**
		 * Clears the flag before cancelling; nulling the field lets startUpdateTimer create a new
		 * timer later.
		 */
		private void stopUpdateTimer() {
			if (mUpdateTimer != null) {
				setWakeLock(false);
				mUpdateTimer.cancel();
				mUpdateTimer = null;
			}
		}

		/**
		 * Maps the mode to button labels, backgrounds and enabled state, and starts the update
		 * timer only while RUNNING.
		 */
		private void adjustUI(boolean immediate) {
			switch (sStopwatch.getMode()) {
			case Stopwatch.RESET:
				mLeftButton.setText(getResources().getText(R.string.start));
				mLeftButton.setBackgroundResource(R.drawable.start_ripple);
				mRightButton.setText(getResources().getText(R.string.reset));
				mRightButton.setEnabled(false);
				stopUpdateTimer();
				break;
			case Stopwatch.PAUSED:
				mLeftButton.setText(getResources().getText(R.string.start));
				mLeftButton.setBackgroundResource(R.drawable.start_ripple);
				mRightButton.setText(getResources().getText(R.string.reset));
				mRightButton.setEnabled(true);
				stopUpdateTimer();
				break;
			case Stopwatch.RUNNING:
				mLeftButton.setText(getResources().getText(R.string.stop));
				mLeftButton.setBackgroundResource(R.drawable.stop_ripple);
				mRightButton.setText(getResources().getText(R.string.lap));
				// Lap stays disabled once the list holds MAX_LAPS rows, matching the cap in
				// handleLapTimeButton.
				if (mLapsAdapter.getCount() < MAX_LAPS) {
					mRightButton.setEnabled(true);
				} else {
					mRightButton.setEnabled(false);
				}
				startUpdateTimer();
				break;
			default:
				break;
			}
			// Runs for every mode so the clock shows the current time even when nothing is
			// ticking.
			updateMainTime(getActivity().getApplicationContext());
		}

		/**
		 * Shows the given time and inserts it as a FIRST-ranked row at index 0, on the UI thread.
		 */
		void testMainTime(final long time) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					retrieveStopwatchString(time, getActivity().getApplicationContext());
					mLapsListView.setVisibility(View.VISIBLE);
					LapTimeEntry entry = new LapTimeEntry(time, 1);
					mLapsAdapter.insert(entry, 0);
					mLapsListView.setSelection(0);
				}
			});
		}

		/**
		 * Keeps the screen on while the stopwatch is running.
		 *
		 * @param hold
		 * 		True to keep the screen on.
		 */
		public void setWakeLock(boolean hold) {
			// Apply the flag to the parent activity if there is one,
			// otherwise to the hosting activity.
			Activity parent = getActivity().getParent();
			if (parent == null) {
				parent = getActivity();
			}
			Window win = parent.getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			if (hold) {
				// If the flag was already on, that is remembered so releasing later leaves it on;
				// otherwise this fragment owns it and clears it on release.
				if ((winParams.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
						== WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) {
					mShareWakeLock = true;
					winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				} else {
					winParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
					mShareWakeLock = false;
				}
			} else {
				if (!mShareWakeLock) {
					winParams.flags &= (~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
			win.setAttributes(winParams);
		}

		/**
		 * Draws lap rows from mLapListData, reusing recycled rows through LapViewHolder.
		 */
		private class LapAdapter extends ArrayAdapter<LapTimeEntry> {

			private LayoutInflater mInflater;

			public LapAdapter(Context context, int textViewResourceId, List<LapTimeEntry> objects,
					LayoutInflater inflater) {
				super(context, textViewResourceId, objects);
				mInflater = inflater;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View resultView;

				if (getCount() > 0) {
					mLapsListView.setHeaderDividersEnabled(true);
				}

				// A position past the end gets a blank inflated row instead of an out-of-range
				// getItem call.
				if (getCount() <= position) {
					Log.e(TAG, "Count " + getCount() + " <= position " + position);
					assert false;
					resultView = mInflater.inflate(R.layout.lap_item, null);
				} else {
					resultView = convertView;
					LapViewHolder viewHolder;

					if (resultView == null) {
						resultView = mInflater.inflate(R.layout.lap_item, null);

						viewHolder = new LapViewHolder();
						viewHolder.mLapNumber = (TextView) resultView.findViewById(R.id.lap_number);
						viewHolder.mLapTime = (TextView) resultView.findViewById(R.id.lap_time);
						viewHolder.mRank = (TextView) resultView.findViewById(R.id.stopwatch_rank);
						resultView.setTag(viewHolder);
					} else {
						viewHolder = (LapViewHolder) resultView.getTag();
					}
					// Recycled rows may still carry the appear animation from an earlier position.
					resultView.clearAnimation(); // clear any cached animation

					LapTimeEntry lte = getItem(position);

					String rankText = "";
					switch (lte.getRank()) {
					case LapTimeEntry.FIRST:
						rankText = getResources().getString(R.string.stopwatch_fastest_lap);
						break;
					case LapTimeEntry.LAST:
						rankText = getResources().getString(R.string.stopwatch_slowest_lap);
						break;
					default:
						break;
					}

					// Display the lap number and lap time
					viewHolder.mLapNumber.setText(Integer.toString(getCount() - position) + ".");
					viewHolder.mLapTime.setText(lte.getLapTime());
					viewHolder.mRank.setText(rankText);

					// Animates only the top row and only once per recorded lap; the flag is
					// cleared on first use.
					if (mAnimateLap && position == 0 && getCount() > 2) {
						// Reset the flag
						mAnimateLap = false;
						// Create and save a new animation for the
						// individual new row
						Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.appear);
						resultView.setAnimation(animation);
					}
					mRightButton.requestFocus();
					// Set content description for scanning with TalkBack
					if (Organizer.isAccessibilityEnabled()) {
						resultView.setContentDescription(getLapTimeEntryContentDescription(lte, getCount() - position));
					}
				}
				return resultView;
			}

		}

		/**
		 * Cached as the row tag so getView and updateMainTime can find a row's text views without
		 * repeated lookups.
		 */
		private static class LapViewHolder {
			TextView mLapNumber;
			TextView mLapTime;
			TextView mRank;
		}

		/**
		 * Shows hours in the format only when the time reaches one hour, e.g. 3,600,000 ms gives
		 * floor(1.0) = 1, so noHours is false. The spoken description is set only while
		 * accessibility is on and the fragment is resumed.
		 */
		private void retrieveStopwatchString(long time, Context context) {
			boolean noHours = (Math.floor(time / (3600.0 * 1000)) == 0);
			Pair<String, Integer> wrapper = TimeFormatter.getStopwatchString(time, true, Locale.getDefault(), !noHours);
			mClock.setStopWatchTimerText(wrapper.first);

			Activity activity = getActivity();
			if (activity != null) {
				AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
				if (am.isEnabled() && isResumed()) {
					mLapsListView.setContentDescription(TimeFormatter.getContentDescription(context.getResources(), time));
				}
			} else {
				// Catching a null activity here. This happens usually from testing
				Log.d(TAG, "Activity is null. This usually happens during testing.");
			}
		}
	}

}
