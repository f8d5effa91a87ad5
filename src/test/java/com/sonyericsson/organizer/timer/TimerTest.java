/*
 * Runs the timer tab together with a TimerService that the test drives by hand: starts requested
 * by the screen are only recorded, so deliverToService passes the latest one to onStartCommand.
 * Time moves with idleFor on the main looper, and waitFor polls because the service ticks on its
 * own thread. The timer itself is the static TimerFragment.sTimer, reset in setUp and read
 * directly. Expiry is scheduled through AlarmManager, and the next scheduled alarm gives the
 * finish time in elapsed-realtime milliseconds.
 */
package com.sonyericsson.organizer.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.preference.PreferenceManager;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.TextView;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;
import com.sonyericsson.organizer.utils.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    private Application mContext;
    private TimerService mService;
    private ActivityController<Organizer> mController;
    private Organizer mOrganizer;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // the host plays any sound it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the timer is kept in a static field, which outlives a test
        TimerActivity.TimerFragment.sTimer.reset();
        // The service is bound before the screen is built, so the screen's bind request receives
        // this instance.
        mService = TestHost.bindTimerService();
        mController = Robolectric.buildActivity(Organizer.class,
                new Intent(Alarms.SHOW_TIMERS)).setup();
        mOrganizer = mController.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // the service ticks on its own thread, and the screen listens to layouts: neither may
        // outlive the test
        mService.onDestroy();
        TestHost.close(mController);
    }

    /** Hands the service the last intent it was started with, as the system would. */
    private void deliverToService() {
        // Drains the queue of started services, keeping the last one aimed at TimerService; flags
        // 0 and start id 1 are passed as the system would.
        Intent last = null;
        for (Intent started; (started = shadowOf(mContext).getNextStartedService()) != null; ) {
            if (TimerService.class.getName().equals(started.getComponent().getClassName())) {
                last = started;
            }
        }
        assertNotNull(last);
        mService.onStartCommand(last, 0, 1);
    }


    /**
     * Sets a 2 second timer, starts it, advances the clock by 3 seconds so it passes its end, and
     * waits for EXPIRE.
     */
    private void expire() {
        ((EditText) mOrganizer.findViewById(R.id.timerSeconds)).setText("2");
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        deliverToService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.waitFor(() -> TimerActivity.TimerFragment.sTimer.mMode
                == TimerActivity.TimerFragment.TimerMode.EXPIRE);
    }

    @Test
    public void silentTimerVibratesWhenItExpires() {
        // An empty ringtone with vibrate on; commit writes synchronously, so the service reads
        // these values when the timer expires.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString(mContext.getString(R.string.timer_ringtone_key), "")
                .putBoolean(mContext.getString(R.string.timer_vibrate_key), true).commit();
        expire();
        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        TestHost.waitFor(() -> shadowOf(vibrator).isVibrating());
    }

    @Test
    public void timerRunsNotifiesAndRingsWhenItExpires() throws Exception {
        ((EditText) mOrganizer.findViewById(R.id.timerSeconds)).setText("2");
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        deliverToService();
        assertEquals(TimerActivity.TimerFragment.TimerMode.RUNNING,
                TimerActivity.TimerFragment.sTimer.mMode);
        // After half a second the service must be in the foreground with the timer's notification
        // id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestHost.waitFor(() -> shadowOf(mService).getLastForegroundNotificationId()
                == NotificationHelper.NOTI_ID_TIMER);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TestHost.waitFor(() -> TimerActivity.TimerFragment.sTimer.mMode
                == TimerActivity.TimerFragment.TimerMode.EXPIRE);
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // the bundled sound plays on the alarm stream at the timer's volume
        TestHost.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 7);
        // The private static player is read by reflection and polled until it exists and is
        // playing.
        Field player = TimerService.class.getDeclaredField("sMediaPlayer");
        player.setAccessible(true);
        TestHost.waitFor(() -> {
            try {
                MediaPlayer playing = (MediaPlayer) player.get(null);
                return playing != null && playing.isPlaying();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // the phone is in use, so the alert is the notification with Dismiss
        TestHost.waitFor(() -> {
            // The first action of the latest foreground notification must be titled with the
            // dismiss string.
            Notification shown = shadowOf(mService).getLastForegroundNotification();
            return shown != null && mContext.getString(R.string.dismiss).equals(
                    String.valueOf(shown.actions[0].title));
        });
    }

    private long scheduledFinish() {
        // Reads the earliest scheduled alarm's trigger time, which the timer tests treat as the
        // finish time.
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        return shadowOf(am).peekNextScheduledAlarm().triggerAtTime;
    }

    private void setTimer(int seconds) {
        // Sends ACTION_SET_TIMER with a length in seconds and skip-UI to HandleSetTimer, then
        // delivers the start that it requests.
        Robolectric.buildActivity(HandleSetTimer.class, new Intent(AlarmClock.ACTION_SET_TIMER)
                .putExtra(AlarmClock.EXTRA_LENGTH, seconds)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true)).setup();
        deliverToService();
    }

    @Test
    public void setTimerIntentStartsATimerOfItsLength() throws Exception {
        // a start request to the timer screen gives its length as an int
        TestHost.close(mController);
        // A START_TIMER intent to the timer alias with an int length of 45 gives a timer of 45 ×
        // 1000 = 45000 ms.
        mController = Robolectric.buildActivity(Organizer.class,
                new Intent("com.android.deskclock.action.START_TIMER")
                        .setClassName(mContext, Organizer.TIMER)
                        .putExtra(AlarmClock.EXTRA_LENGTH, 45)).setup();
        assertEquals(45000, TimerActivity.TimerFragment.sTimer.totalMillis());

        setTimer(90);
        assertTrue(mService.isRunning());
        assertEquals(90000, TimerActivity.TimerFragment.sTimer.totalMillis());
        long finish = scheduledFinish();
        // The clock does not move between scheduling and this check, so the finish is exactly now
        // plus 90000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 90000, finish);
        // the expiry alarm wakes the service, which keeps the timer
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Firing the expiry alarm's pending intent and delivering the resulting start must leave
        // the timer running with the same finish.
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        deliverToService();
        assertTrue(mService.isRunning());
        assertEquals(finish, scheduledFinish());
    }

    @Test
    public void addOneMinuteExtendsTheTimerWithinADay() {
        setTimer(90);
        long finish = scheduledFinish();
        mContext.sendBroadcast(new Intent(TimerActivity.TimerFragment.TIMER_ADD_ONE_MINUTE));
        shadowOf(Looper.getMainLooper()).idle();
        // Adding a minute to a 90 s timer moves the scheduled finish 60000 ms later.
        assertEquals(finish + 60000, scheduledFinish());

        // 24 × 3600 − 30 s leaves 86370000 ms, more than 86340000 ms; another minute would reach
        // 86430000 ms, past a day, so the finish must stay where it is.
        setTimer(24 * 3600 - 30);
        TestHost.waitFor(() -> TimerActivity.TimerFragment.sTimer.millisLeft() > 24 * 3600000 - 60000);
        finish = scheduledFinish();
        mContext.sendBroadcast(new Intent(TimerActivity.TimerFragment.TIMER_ADD_ONE_MINUTE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(finish, scheduledFinish());
    }

    @Test
    public void pauseAndResumeKeepTheTimeLeft() {
        ((EditText) mOrganizer.findViewById(R.id.timerMinutes)).setText("1");
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        deliverToService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.waitFor(() -> TimerActivity.TimerFragment.sTimer.millisLeft() <= 50000);
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        assertEquals(TimerActivity.TimerFragment.TimerMode.STOP,
                TimerActivity.TimerFragment.sTimer.mMode);
        long left = TimerActivity.TimerFragment.sTimer.millisLeft();
        assertTrue("left " + left, left <= 50000 && left > 40000);
        // Thirty seconds pass while paused; after resuming, the finish is now plus the same time
        // left, so the paused time is not counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        deliverToService();
        assertTrue(mService.isRunning());
        assertEquals(SystemClock.elapsedRealtime() + left, scheduledFinish());
    }

    @Test
    public void recentTimersKeepTheThreeNewestAndRestartTheirDuration() {
        // Each round starts a timer, pauses it and presses the right button; after four rounds
        // history slots 1 to 3 hold 40, 30 and 20 seconds, newest first, and slot 4 is empty.
        for (String seconds : new String[] {"10", "20", "30", "40"}) {
            ((EditText) mOrganizer.findViewById(R.id.timerSeconds)).setText(seconds);
            mOrganizer.findViewById(R.id.timer_left_button).performClick();
            deliverToService();
            mOrganizer.findViewById(R.id.timer_left_button).performClick();
            mOrganizer.findViewById(R.id.timer_right_button).performClick();
        }
        SharedPreferences history = mContext.getSharedPreferences(
                TimerActivity.TimerFragment.SHARE_PREF, Context.MODE_PRIVATE);
        assertEquals(40, history.getLong(TimerActivity.TimerFragment.TIMER_HISTORY_ + 1, -1));
        assertEquals(30, history.getLong(TimerActivity.TimerFragment.TIMER_HISTORY_ + 2, -1));
        assertEquals(20, history.getLong(TimerActivity.TimerFragment.TIMER_HISTORY_ + 3, -1));
        assertEquals(-1, history.getLong(TimerActivity.TimerFragment.TIMER_HISTORY_ + 4, -1));

        // Row 0 is the header and row 1 shows the newest entry; clicking row 2 and starting again
        // gives the 30 second timer, 30000 ms.
        RecyclerView recent = TestHost.layOut((RecyclerView) mOrganizer.findViewById(
                R.id.timer_history_recycler_list));
        // the header, then the newest first
        assertEquals("40 seconds", ((TextView) recent.getChildAt(1)
                .findViewById(R.id.timer_history_text)).getText().toString());
        recent.getChildAt(2).performClick();
        mOrganizer.findViewById(R.id.timer_left_button).performClick();
        deliverToService();
        assertTrue(mService.isRunning());
        assertEquals(30000, TimerActivity.TimerFragment.sTimer.totalMillis());
    }
}
