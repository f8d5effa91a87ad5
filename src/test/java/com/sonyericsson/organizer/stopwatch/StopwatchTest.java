/*
 * Exercises the stopwatch tab through its two buttons, its lap and stop broadcasts and its
 * notification service, reading mode and time from the static stopwatch that StopwatchFragment
 * holds. Every test opens the organizer on the stopwatch tab after nulling that static field, so
 * no earlier test's stopwatch survives. Time passes by real sleeping, followed by idling the main
 * looper. Lap rows are read by laying the list out and parsing each displayed lap time back to
 * milliseconds. Mode 1 is what the tests see after a stop or pause, and mode 0 after a reset.
 */
package com.sonyericsson.organizer.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StopwatchTest {

    private Application mContext;
    private ActivityController<Organizer> mController;
    private Organizer mOrganizer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        TestHost.bindTimerService();
        start();
    }

    /** Opens the tab in a new process: the stopwatch is a static field. */
    private void start() throws Exception {
        // Pending work from an earlier screen is drained before the static field is cleared, so it
        // cannot set the field again.
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.set(StopwatchFragment.class, null, "sStopwatch", null);
        mController = Robolectric.buildActivity(Organizer.class,
                new Intent(Alarms.SHOW_STOPWATCH)).setup();
        mOrganizer = mController.get();
    }

    private void click(int id) {
        mOrganizer.findViewById(id).performClick();
    }

    /** The stopwatch counts wall-clock time. */
    private void pass(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView laps() {
        // The list is laid out on every call, so rows added since the last layout exist as child
        // views.
        return TestHost.layOut((RecyclerView) mOrganizer.findViewById(R.id.laps_list));
    }

    private long lapMillis(int row) {
        // Parses the row's displayed lap text back to milliseconds, so the check sees exactly what
        // is shown.
        return TimeFormatter.parseTimeToMillis(((TextView) laps().getChildAt(row)
                .findViewById(R.id.lap_time)).getText().toString());
    }

    @After
    public void tearDown() {
        TestHost.close(mController);
    }

    @Test
    public void lapsAreTimedAndStopFreezesTheTime() {
        // The stopwatch page has no menu button.
        assertNull(mOrganizer.getCurrentFragment().getView().findViewById(R.id.menuButton));
        // The left button starts the stopwatch, each right button click records a lap of about 200
        // ms and then about 300 ms, and the final left click stops it.
        click(R.id.left_button);
        pass(200);
        click(R.id.right_button);
        pass(300);
        click(R.id.right_button);
        click(R.id.left_button);
        Stopwatch stopwatch = StopwatchFragment.getStopwatch();
        assertEquals(1, stopwatch.getMode());
        long total = stopwatch.getMillis();
        pass(100);
        // After 100 ms more, a stopped stopwatch must still report the same time.
        assertEquals(total, stopwatch.getMillis());
        // the ongoing row and two laps, newest first
        assertEquals(3, laps().getAdapter().getItemCount());
        // Row 1 is the newer lap of at least 300 ms and row 2 the older one of at least 200 ms;
        // their sum cannot exceed the stopped total.
        assertTrue(lapMillis(1) >= 300 && lapMillis(2) >= 200);
        assertTrue(lapMillis(1) + lapMillis(2) <= total);
    }

    @Test
    public void resetClearsLapsAndStoredLaps() {
        click(R.id.left_button);
        pass(10);
        click(R.id.right_button);
        click(R.id.left_button);
        // Runs the screen through stop and start while the stopwatch is paused; the right button
        // then resets it to mode 0 with an empty list.
        mController.pause().stop().start().resume();
        click(R.id.right_button);
        assertEquals(0, StopwatchFragment.getStopwatch().getMode());
        assertEquals(0, laps().getAdapter().getItemCount());
        // Going through stop and start again shows that the stored lap count was cleared as well,
        // not only the rows on screen.
        mController.pause().stop();
        mController.start().resume();
        assertEquals(0, mContext.getSharedPreferences(StopwatchFragment.SHARE_PREF, 0)
                .getInt(StopwatchFragment.PREFS_LAP_COUNT, 0));
    }

    @Test
    public void broadcastsWhileRunningAddALapAndStopWithTheNotification() {
        click(R.id.left_button);
        pass(10);
        // While running, the lap broadcast adds one row: the ongoing row plus one lap makes two.
        mContext.sendBroadcast(new Intent("com.android.deskclock.action.LAP_STOPWATCH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, laps().getAdapter().getItemCount());
        mContext.sendBroadcast(new Intent("com.android.deskclock.action.STOP_STOPWATCH"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stop broadcast pauses the stopwatch and stops the notification service.
        assertEquals(1, StopwatchFragment.getStopwatch().getMode());
        assertEquals(StopwatchNotificationService.class.getName(),
                shadowOf(mContext).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void notificationShowsTheStopwatchAndItsPauseActionPauses() throws Exception {
        click(R.id.left_button);
        // Stopping the screen while the stopwatch runs starts the notification service; that start
        // is only recorded, so the last such intent is handed to a service built here.
        mController.pause().stop();
        Intent started = lastStartedStopwatchService();
        StopwatchNotificationService service = Robolectric.buildService(
                StopwatchNotificationService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // the tab is stopped, so the service carries the action out
        notification.actions[0].actionIntent.send(mContext, 0, null);
        Intent pause = lastStartedStopwatchService();
        service.onStartCommand(pause, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StopwatchFragment.getStopwatch().getMode());
    }

    private Intent lastStartedStopwatchService() {
        Intent last = null;
        // Drains the queue of started services and keeps the last one aimed at the notification
        // service; the assertion fails the test if there was none.
        for (Intent started; (started = shadowOf(mContext).getNextStartedService()) != null; ) {
            if (StopwatchNotificationService.class.getName().equals(
                    started.getComponent().getClassName())) {
                last = started;
            }
        }
        assertNotNull(last);
        return last;
    }

    @Test
    public void pausedStopwatchAndItsLapsComeBackInANewProcess() throws Exception {
        // Runs about 100 ms, takes a lap, runs about 50 ms more and pauses, then reopens the tab
        // with the static stopwatch cleared.
        click(R.id.left_button);
        pass(100);
        click(R.id.right_button);
        pass(50);
        click(R.id.left_button);
        long total = StopwatchFragment.getStopwatch().getMillis();
        TestHost.close(mController);
        start();
        pass(50);
        assertEquals(1, StopwatchFragment.getStopwatch().getMode());
        // The restored stopwatch is paused at the same total, the left button offers Resume, and
        // the list holds the ongoing row plus one lap.
        assertEquals(total, StopwatchFragment.getStopwatch().getMillis());
        assertEquals(mContext.getString(R.string.timer_resume),
                ((TextView) mOrganizer.findViewById(R.id.left_button)).getText().toString());
        assertEquals(2, laps().getAdapter().getItemCount());
    }

    @Test
    public void lapsStopAtNinetyNineRows() {
        click(R.id.left_button);
        // 120 lap clicks still leave 99 rows: the ongoing row and 98 laps.
        for (int i = 0; i < 120; i++) {
            click(R.id.right_button);
        }
        assertEquals(99, laps().getAdapter().getItemCount());
        // nor does the notification's lap pass the limit while the tab is stopped
        mController.pause().stop();
        StopwatchNotificationService service = Robolectric.buildService(
                StopwatchNotificationService.class).create().get();
        service.onStartCommand(new Intent("com.android.deskclock.action.LAP_STOPWATCH"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A lap request to the service while the tab is stopped leaves the stored count at 98, the
        // same cap.
        assertEquals(98, mContext.getSharedPreferences(StopwatchFragment.SHARE_PREF, 0)
                .getInt(StopwatchFragment.PREFS_LAP_COUNT, 0));
    }

    @Test
    public void timesOverAnHourShowTheHours() {
        // 3723450 ms is 1 h + 2 min + 3.45 s, so the text must begin with the hours as 1:02:03;
        // first is the time part of the returned pair.
        String time = TimeFormatter.getStopwatchString(3723450, true, Locale.US, false).first;
        assertTrue(time, time.startsWith("1:02:03"));
    }
}
