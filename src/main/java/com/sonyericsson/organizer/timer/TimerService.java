/*
 * Runs a countdown timer as an Android service that can be both started and bound. The deadline is
 * kept in mFinishAt on the elapsedRealtime clock. setupService schedules an exact wakeup alarm
 * that restarts this service, and starts a java.util.Timer task that ticks every 33 ms. Each tick
 * writes the remaining time into the static TimerFragment.sTimer and pushes it to subscribers held
 * by weak references. Broadcasts from notification actions, user switches, locale changes and
 * phone state go through mReceiver, which changes sTimer's mode and calls pause, resume, expiry or
 * sound control. On expiry a looping sound plays at the configured alarm volume, and the previous
 * volume is saved in preferences so stopPlayTimeout can restore it.
 */
package com.sonyericsson.organizer.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.timer.TimerActivity.TimerFragment;
import com.sonyericsson.organizer.timer.TimerActivity.TimerFragment.TimerMode;
import com.sonyericsson.organizer.utils.Utils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State is split between this instance (deadline, running flag, tick task) and the static
 * TimerFragment.sTimer (mode and remaining time), which both the main thread and the tick thread
 * write.
 */
public class TimerService extends Service {

    /**
     * Boolean extra read in onStartCommand, defaulting to true; false makes setupService skip
     * scheduling the wakeup alarm.
     */
    public static final String START_TIMER = "com.sonyericsson.organizer.timer.START_TIMER";

    private static final String TAG = TimerService.class.getSimpleName();

    /**
     * Timer length in whole seconds, read as an int and multiplied by 1000; a positive value
     * replaces any TIMER_FINISH deadline.
     */
    public static final String TIMER_LENGTH = "com.sonyericsson.organizer.timer.TIMER_LENGTH";

    /**
     * Absolute deadline in elapsedRealtime milliseconds; 0 means no timer, and setupService then
     * stops the service.
     */
    public static final String TIMER_FINISH = "com.sonyericsson.organizer.timer.TIMER_FINISH";

    public static final String SHOW_UI = "com.sonyericsson.organizer.timer.SHOW_UI";

    public static final String VOICE_COMMAND = "com.sonyericsson.organizer.timer.VOICE_COMMAND";

    /**
     * Zero delay, so the first tick runs as soon as the task is scheduled.
     */
    private static final int TIMER_START_DELAY = 0;

    /**
     * Minimum gap between notification refreshes; the tick itself repeats every 33 ms.
     */
    private static final long TIMER_REPEAT_DELAY = 1000;

    /**
     * Preference key holding the alarm stream volume from before playTimeout changed it; its
     * presence is what tells stopPlayTimeout to restore the volume.
     */
    private static final String TIMER_SOUND_PLAY_CURRENT_VOLUME = "timer_sound_play_current_volume";

    /**
     * Static and volatile so all instances and threads see one player; a non-null value means an
     * alert is already sounding, so playTimeout returns early.
     */
    private static volatile MediaPlayer sMediaPlayer;

    /**
     * Created in onCreate and cancelled in onDestroy; its tasks run on the Timer's own background
     * thread.
     */
    private Timer mTimer;

    /**
     * Deadline on the elapsedRealtime clock, or 0 when there is none; expiry means this is earlier
     * than now.
     */
    private long mFinishAt = 0;

    /**
     * Time after which the next tick may refresh the notification; each refresh pushes it one
     * TIMER_REPEAT_DELAY ahead.
     */
    private long mNewTime = 0;

    /**
     * Also the first entry in mSubscriber, so setupService reads a subscriber count of one as
     * meaning no other listener is attached.
     */
    private NotificationSender mNotificationSender;

    private TelephonyManager mTelephonyManager;

    /**
     * Makes timerExpired run its body once, even though every tick after the deadline calls it;
     * scheduleAlarm and cancelAlarm clear it.
     */
    public boolean notificationSent = false;

    // Copied on write, so the tick thread iterates a snapshot while the main thread changes it.
    private CopyOnWriteArrayList<WeakReference<TimerSubscriber>> mSubscriber = null;

    /**
     * Set on each tick. When true, only the notification sender is updated; when false, only the
     * other subscribers are.
     */
    private boolean shouldUpdateNotificationSender;

    private IBinder binder = new TimerServiceBinder(this);

    /**
     * True while a deadline is counting down; timerStopBroadcasted uses it to choose between
     * pausing and stopping.
     */
    private boolean mRunning = false;

    /**
     * Mirrors the ACTION_PHONE_STATE_CHANGED case in mReceiver. Each branch checks the mode before
     * changing it, so if both paths handle the same call change, the second one finds the new mode
     * and does nothing.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (Utils.isCallStateIdle(getApplicationContext())) {
                if (TimerFragment.sTimer.mMode == TimerMode.EXPIRE_WHILE_IN_CALL) {
                    TimerFragment.sTimer.mMode = TimerMode.EXPIRE;
                    playTimeout();
                }
            } else {
                if (TimerFragment.sTimer.mMode == TimerMode.EXPIRE) {
                    TimerFragment.sTimer.mMode = TimerMode.EXPIRE_WHILE_IN_CALL;
                    stopPlayTimeout();
                }
            }
        }
    };

    /**
     * Holds the service weakly so a client that keeps the binder does not keep the service alive;
     * getTimerService can return null once the service has been collected.
     */
    public static class TimerServiceBinder extends Binder {
        WeakReference<TimerService> mTimerService;

        public TimerServiceBinder(TimerService service) {
            mTimerService = new WeakReference<TimerService>(service);
        }

        public TimerService getTimerService() {
            return mTimerService.get();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The single tick task in use; setupService and pause cancel it before it is replaced or
     * dropped.
     */
    private TimerTask mUpdateTimerTime;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_USER_BACKGROUND:
                    // -1 marks that no user is active; shouldLaunchFullScreen passes this id to
                    // isUserAppOwner.
                    TimerFragment.sTimer.setActiveUserId(-1);
                    break;
                case Intent.ACTION_USER_FOREGROUND:
                    TimerFragment.sTimer.setActiveUserId(AlarmUtil.getCurrentUserID(context));
                    break;
                case Intent.ACTION_LOCALE_CHANGED:
                    // Rebuilds the notification action labels for the new locale.
                    mNotificationSender.createPositiveBuilderActions(context);
                    mNotificationSender.createNegativeBuilderActions(context);
                    mNotificationSender.createPausedBuilderActions(context);
                    if (TimerFragment.sTimer.mMode == TimerMode.STOP) {
                        String correctTimeString;
                        // The paused title is re-parsed from the current string: "01:05:09" splits
                        // on colons and whitespace into 1, 5 and 9, which are formatted again.
                        // This needs the string to start with three numeric fields.
                        String[] timeArray = mNotificationSender.getTimeString().split("[\\:\\s]+");
                        correctTimeString = TimerService.getTimeString(
                                Integer.parseInt(timeArray[0]),
                                Integer.parseInt(timeArray[1]),
                                Integer.parseInt(timeArray[2]), false);
                        mNotificationSender.getPausedBuilder().setContentTitle(correctTimeString);
                        mNotificationSender.sendPausedNotification(TimerFragment.sTimer.millisLeft());
                    }
                    break;
                case TimerFragment.TIMER_ADD_ONE_MINUTE:
                    final long oneMinuteInMillis = DateUtils.MINUTE_IN_MILLIS;
                    // Accepted only when the result stays under one day and the timer is not
                    // reset. For example, 23:59:30 left plus a minute gives 24:00:30, so the
                    // minute is ignored.
                    if (TimerFragment.sTimer.millisLeft() + oneMinuteInMillis
                            < DateUtils.DAY_IN_MILLIS
                            && TimerFragment.sTimer.mMode != TimerMode.RESET) {
                        long now = SystemClock.elapsedRealtime();
                        boolean expiredAlready = mFinishAt < now;
                        stopPlayTimeout();
                        // Past the deadline, the timer restarts as a fresh one-minute timer with a
                        // total of 60000 ms and a new tick task. Otherwise both the deadline and
                        // the total grow by a minute.
                        if (expiredAlready) {
                            mFinishAt = now + oneMinuteInMillis;
                            TimerFragment.sTimer.setFromMillis(oneMinuteInMillis, true);
                            // Cleared so that the restarted timer can run expiry again.
                            notificationSent = false;
                            mNotificationSender.cancelOngoingNotification();
                            setupService(false, true, true, false);
                        } else {
                            mFinishAt = mFinishAt + oneMinuteInMillis;
                            TimerFragment.sTimer.setFromMillis(
                                    TimerFragment.sTimer.totalMillis() + oneMinuteInMillis,
                                    false);
                        }
                        TimerFragment.sTimer.setMode(TimerMode.RUNNING);
                        // Registers the alarm at the new mFinishAt; the same PendingIntent
                        // replaces the earlier alarm in AlarmManager.
                        scheduleAlarm(true);
                    }
                    break;
                case TimerFragment.TIMER_EXPIRED:
                    timerExpired();
                    break;
                case TimerFragment.TIMER_STOP_FROM_NOTIFICATION:
                    // The mode is set first, and true is passed, so the ongoing notification is
                    // cancelled rather than replaced by a paused one; then the service stops.
                    TimerFragment.sTimer.mMode = TimerMode.STOP_FROM_NOTIFICATION;
                    timerStopBroadcasted(true);
                    stopSelf();
                    break;
                case Alarms.RESET_TIMER:
                    // The reset state is saved before stopSelf, and onDestroy then cancels the
                    // tick task, the notification and any sound.
                    TimerFragment.sTimer.reset();
                    TimerFragment.sTimer.saveTimerToPreferences(context);
                    stopSelf();
                    break;
                case Alarms.START_TIMER:
                    TimerFragment.sTimer.mMode = TimerMode.RUNNING;
                    playTimeout();
                    break;
                case TimerFragment.TIMER_STOP:
                case Alarms.STOP_TIMER:
                    TimerFragment.sTimer.mMode = TimerMode.STOP;
                    timerStopBroadcasted(false);
                    break;
                case TimerFragment.RESUME_TIMER:
                    TimerFragment.sTimer.mMode = TimerMode.RUNNING;
                    resume();
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    if (Utils.isCallStateIdle(context)) {
                        if (TimerFragment.sTimer.mMode == TimerMode.EXPIRE_WHILE_IN_CALL) {
                            TimerFragment.sTimer.mMode = TimerMode.EXPIRE;
                            playTimeout();
                        }
                    } else {
                        if (TimerFragment.sTimer.mMode == TimerMode.EXPIRE) {
                            TimerFragment.sTimer.mMode = TimerMode.EXPIRE_WHILE_IN_CALL;
                            stopPlayTimeout();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * While counting, this pauses, with the flag choosing between cancelling the notification and
     * showing a paused one. When not counting, it stops fully only if the deadline has passed. In
     * every case the alert is silenced. If sTimer is visible, the timer activity is brought
     * forward; NEW_TASK is required when starting an activity from a service context.
     */
    private void timerStopBroadcasted(boolean dismissNotification) {
        if (mRunning) {
            pause(dismissNotification);
        } else {
            if (mFinishAt < SystemClock.elapsedRealtime()) {
                stopTimer();
            }
        }
        stopPlayTimeout();
        if (TimerFragment.sTimer.isVisible()) {
            Intent intent = new Intent();
            intent.setClassName(this, Organizer.TIMER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        mSubscriber = new CopyOnWriteArrayList<WeakReference<TimerSubscriber>>();
        // The sender is subscribed first, at index 0, before any client subscribes.
        mNotificationSender = new NotificationSender(this);
        mSubscriber.add(new WeakReference<TimerSubscriber>(mNotificationSender));
        mTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    }

    @Override
    public void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        mNotificationSender.cancelOngoingNotification();
        if (mSubscriber != null) {
            mSubscriber.clear();
        }
        // unregisterReceiver throws IllegalArgumentException if the service is destroyed before
        // onStartCommand registered it; the finally block removes the phone listener either way.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // doesn't matter if the receiver is registered or not
        } finally {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // Also puts back the alarm volume if an alert changed it.
        stopPlayTimeout();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mNotificationSender.updateText(getResources());
    }

    /**
     * A null intent comes when the system recreates a sticky service; mFinishAt then becomes 0 and
     * setupService stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        registerUserSwitchReceiver();
        boolean showUi, startTimer, voiceCommand;
        showUi = voiceCommand = false;
        startTimer = true;
        long time = 0;
        if (intent != null) {
            mFinishAt = intent.getLongExtra(TIMER_FINISH, 0);
            // For example, a TIMER_LENGTH of 90 gives 90000 ms, so the deadline becomes now plus
            // 90000, whatever TIMER_FINISH held.
            time = intent.getIntExtra(TIMER_LENGTH, 0) * 1000L;
            showUi = intent.getBooleanExtra(SHOW_UI, false);
            voiceCommand = intent.getBooleanExtra(VOICE_COMMAND, false);
            startTimer = intent.getBooleanExtra(START_TIMER, true);
        } else {
            mFinishAt = 0;
        }

        if (time > 0) {
            mFinishAt = SystemClock.elapsedRealtime() + time;
            TimerFragment.sTimer.setTotalMillis(time);
        }

        setupService(showUi, startTimer, false, voiceCommand);

        return START_STICKY;
    }

    /**
     * The order of steps is: silence, optionally schedule the alarm, derive mRunning, and cancel
     * the old tick task. Then there are three outcomes: no deadline stops the service, a future
     * deadline starts ticking, and a passed deadline reports zero. startedFromBackground is passed
     * to scheduleAlarm so the active user id is left alone.
     */
    private void setupService(
                        boolean showUI, boolean startTimer,
                        boolean startedFromBackground, boolean voiceCommand) {
        stopPlayTimeout();

        if (startTimer) {
            scheduleAlarm(startedFromBackground);
        }

        mRunning = mFinishAt != 0;

        if (mUpdateTimerTime != null) {
            mUpdateTimerTime.cancel();
            mUpdateTimerTime = null;
        }

        if (mFinishAt == 0) {
            if (showUI) {
                launchActivity(false);
            }
            stopSelf();
            return;
        }

        if (mFinishAt > SystemClock.elapsedRealtime()) {
            mNewTime = SystemClock.elapsedRealtime();
            mUpdateTimerTime = new TimerTask() {
                @Override
                public void run() {
                    long now = SystemClock.elapsedRealtime();
                    // Once now passes the deadline, timeLeftMillis goes negative; timerExpired
                    // still acts only once because of notificationSent, and ticking continues
                    // until the task is cancelled.
                    boolean shouldExpire = mFinishAt < now;
                    long timeLeftMillis = mFinishAt - now;
                    TimerFragment.sTimer.setFromMillis(timeLeftMillis, false);
                    // The notification is refreshed at most once per TIMER_REPEAT_DELAY
                    shouldUpdateNotificationSender = mNewTime < now;
                    if (shouldExpire) {
                        timerExpired();
                    }
                    if (!mSubscriber.isEmpty()) {
                        // With a 33 ms period, about one tick in thirty goes to the notification
                        // sender and the other subscribers skip that tick. Cleared weak references
                        // yield null and are skipped.
                        for (WeakReference<TimerSubscriber> reference : mSubscriber) {
                            final TimerSubscriber subscriber = reference.get();
                            if (subscriber instanceof NotificationSender
                                    && shouldUpdateNotificationSender) {
                                subscriber.updateTime(shouldExpire, timeLeftMillis);
                                mNewTime = now + TIMER_REPEAT_DELAY;
                            } else if (!(subscriber instanceof NotificationSender)
                                    && !shouldUpdateNotificationSender
                                    && subscriber != null) {
                                subscriber.updateTime(shouldExpire, timeLeftMillis);
                            }
                        }
                    }
                }
            };
            // Fixed-delay schedule with a 33 ms period.
            mTimer.schedule(mUpdateTimerTime, TIMER_START_DELAY, 33);
            if (showUI) {
                launchActivity(false);
            } else if (voiceCommand){
                TimerFragment.sTimer.mMode = TimerMode.RUNNING;
                updateTimerHistory();
            }
        } else {
            // Reached when the deadline had already passed at setup, for example when the alarm
            // intent carries the old TIMER_FINISH. Each live subscriber receives zero, and if only
            // the notification sender is subscribed, the activity is opened in expire mode.
            for (int i = 0; i < mSubscriber.size(); i++) {
                TimerSubscriber subscriber = mSubscriber.get(i).get();
                if (subscriber != null) {
                    subscriber.updateTime(false, 0);
                }
            }
            if (mSubscriber.size() == 1) {
                launchActivity(true);
            }
            mRunning = false;
            stopSelf();
        }
    }

    /**
     * cancelAlarm clears notificationSent and stops sound, so the flag must be set after that
     * call. During a call the sound is held back until the phone state turns idle.
     */
    private void timerExpired() {
        if (!notificationSent) {
            cancelAlarm();
            notificationSent = true;
            boolean inCall = !Utils.isCallStateIdle(this);
            if (inCall) {
                TimerFragment.sTimer.mMode = TimerMode.EXPIRE_WHILE_IN_CALL;
            } else {
                TimerFragment.sTimer.mMode = TimerMode.EXPIRE;
                playTimeout();
            }

            boolean launchFullScreen = shouldLaunchFullScreen();
            if (launchFullScreen) {
                launchFullScreen();
            }
            // The expired state is shown by the full-screen alert or the activity, not by the
            // ongoing notification.
            mNotificationSender.cancelOngoingNotification();
        }
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * With expireActivity the mode becomes EXPIRE. Otherwise, if counting, the activity gets
     * START_TIMER and the total length in seconds, so it can show the running timer.
     */
    public void launchActivity(boolean expireActivity) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        if (expireActivity) {
            TimerFragment.sTimer.mMode = TimerMode.EXPIRE;
        } else {
            if (isRunning()) {
                TimerFragment.sTimer.mMode = TimerMode.RUNNING;
                intent.setAction(Alarms.START_TIMER);
                // The length is given in whole seconds, as an int, so 90500 ms becomes 90.
                intent.putExtra(AlarmClock.EXTRA_LENGTH,
                        (int) (TimerFragment.sTimer.totalMillis() / DateUtils.SECOND_IN_MILLIS));
            }
        }

        intent.setClassName(
                getApplicationContext(),
                Organizer.TIMER);
        startActivity(intent);
    }

    public void launchFullScreen() {
        startActivity(Utils.getTimerAlertFullScreenIntent(this));
    }

    private void scheduleAlarm(boolean startedFromBackground) {
        notificationSent = false;
        AlarmManager am =
                (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        // The alarm starts this service with the finish time, so a woken service finds it passed.
        Intent stopAlarm = new Intent(this, TimerService.class).putExtra(TIMER_FINISH, mFinishAt);

        PendingIntent timerOff =
                PendingIntent.getService(getApplicationContext(), 0, stopAlarm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // ELAPSED_REALTIME_WAKEUP uses the same clock as mFinishAt, keeps counting through sleep,
        // and wakes the device at the deadline.
        AlarmUtil.setExactToAlarmManager(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, mFinishAt,
                timerOff);
        // Timers rescheduled from background paths keep the existing active user id.
        if (!startedFromBackground) {
            TimerFragment.sTimer.setActiveUserId(AlarmUtil.getCurrentUserID(this));
        }
    }

    /**
     * Keeps up to three distinct recent lengths, in seconds, under keys suffixed 1 to 3, newest
     * first. Reading stops at the first missing key.
     */
    private void updateTimerHistory() {
        SharedPreferences timerHistory = getApplicationContext().getSharedPreferences(
                TimerFragment.SHARE_PREF,
                MODE_PRIVATE);
        ArrayList<Long> timerArray = new ArrayList<>();

        for (int j = 1; j < 4; j++) {
            long timerLength = timerHistory.getLong(TimerFragment.TIMER_HISTORY_ + j, -1);
            if (timerLength == -1) {
                break;
            }
            timerArray.add(timerLength);
        }
        long timerLengthSeconds = TimerFragment.sTimer.totalMillis() / 1000;
        // The long is boxed to a Long, so this is remove(Object) and removes the equal value, not
        // an index. For example, [300, 60, 600] with 60 becomes [60, 300, 600]; with 120 it
        // becomes [120, 300, 60, 600], and only the first three are written.
        timerArray.remove(timerLengthSeconds);
        timerArray.add(0, timerLengthSeconds);

        SharedPreferences.Editor timerEditor = timerHistory.edit();
        for (int j = 0; j < timerArray.size() && j < 3; j++) {
            timerEditor.putLong(
                    TimerFragment.TIMER_HISTORY_ + (j + 1),
                    timerArray.get(j));
        }
        timerEditor.apply();
    }

    public void pause() {
        pause(false);
    }

    /**
     * Stops ticking and the alarm but keeps sTimer's remaining time, which is saved to
     * preferences. An expired timer is saved with a total of 0.
     */
    private void pause(boolean notificationCanceled) {
        mRunning = false;

        if (mUpdateTimerTime != null) {
            mUpdateTimerTime.cancel();
            mUpdateTimerTime = null;
        }
        if (notificationCanceled) {
            mNotificationSender.cancelOngoingNotification();
        } else {
            mNotificationSender.sendPausedNotification(TimerFragment.sTimer.millisLeft());
        }

        if (TimerFragment.sTimer.hasExpired()) {
            TimerFragment.sTimer.setTotalMillis(0);
        }
        TimerFragment.sTimer.saveTimerToPreferences(this);
        cancelAlarm();
    }

    /**
     * Moves the deadline by the gap between the deadline-based remaining time and sTimer's saved
     * remaining time. For example, pausing with 30000 ms left and resuming 10000 ms later gives
     * previousTime 20000 and a change of 10000, so 30000 ms remain.
     */
    private void correctTimeAfterPause() {
        long correctTimeLeft = TimerFragment.sTimer.millisLeft();
        long now = SystemClock.elapsedRealtime();
        long previousTime = mFinishAt - now;
        long timeChange = Math.abs(previousTime - correctTimeLeft);
        mFinishAt += timeChange;
    }

    /**
     * The deadline must be corrected before scheduling, or the alarm and ticks would use the stale
     * deadline.
     */
    public void resume() {
        correctTimeAfterPause();
        scheduleAlarm(false);
        setupService(false, true, false, false);
    }

    public void stopTimer() {
        pause(true);
        stopSelf();
    }

    /**
     * PendingIntent matching ignores extras, so this intent without TIMER_FINISH, with the same
     * request code 0, matches the scheduled alarm. It also re-arms expiry and silences any alert.
     */
    private void cancelAlarm() {
        AlarmManager mAM =
                (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent stopAlarm = new Intent(this, TimerService.class);
        PendingIntent timerOff =
                PendingIntent.getService(getApplicationContext(), 0, stopAlarm,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mAM.cancel(timerOff);
        notificationSent = false;
        stopPlayTimeout();
    }

    private void registerUserSwitchReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_FOREGROUND);
        filter.addAction(Intent.ACTION_USER_BACKGROUND);
        filter.addAction(TimerFragment.TIMER_ADD_ONE_MINUTE);
        filter.addAction(TimerFragment.TIMER_STOP_FROM_NOTIFICATION);
        filter.addAction(TimerFragment.TIMER_EXPIRED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(TimerFragment.RESUME_TIMER);
        filter.addAction(Alarms.STOP_TIMER);
        filter.addAction(Alarms.RESET_TIMER);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // Not exported, so other apps cannot deliver these custom timer actions.
        registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * addSecond subtracts one second. A seconds value of 60 and a minutes value of 60 are each
     * carried once. For example, (0, 59, 60, false) becomes "01:00:00", and (1, 2, 61, true)
     * becomes "01:03:00".
     */
    public static String getTimeString(int hours, int minutes, int seconds, boolean addSecond) {
        if (addSecond) {
            seconds--;
        }
        if (seconds == 60) {
            minutes += 1;
            seconds = 0;
        }
        if (minutes == 60) {
            hours += 1;
            minutes = 0;
        }
        Formatter formatter = new Formatter();
        return formatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * With no ringtone setting the bundled sound is used, and an empty setting means silent. The
     * default volume is 7 and vibration is off by default.
     */
    private void playTimeout() {
        if (sMediaPlayer != null) {
            return;
        }
        boolean isSilent = false;
        Uri alarmSound = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String alarm = sharedPref.getString(getString(R.string.timer_ringtone_key), null);
        int alarmVolume = sharedPref.getInt(getString(R.string.timer_volume_key), 7);
        boolean vibrate = sharedPref.getBoolean(getString(R.string.timer_vibrate_key), false);
        try {
            if (alarm != null) {
                if (alarm.isEmpty()) {
                    isSilent = true;
                } else {
                    alarmSound = Uri.parse(alarm);
                }
            }

            AudioManager audioManager = (AudioManager)getSystemService(
                    Context.AUDIO_SERVICE);

            if (sMediaPlayer == null) {
                sMediaPlayer = new MediaPlayer();
            }

            if (alarmSound != null) {
                try {
                    // If the chosen ringtone cannot be opened, the player is reset and the bundled
                    // sound is used instead.
                    AlarmUtil.setDataSource(this, sMediaPlayer, alarmSound);
                } catch (IOException e) {
                    sMediaPlayer.reset();
                    alarmSound = null;
                }
            }

            if (alarmSound == null) {
                AlarmUtil.setDataSourceFromResource(
                        getResources(),
                        sMediaPlayer,
                        R.raw.surface_alarm);
            }

            Vibrator m_Vibrator = (Vibrator)getSystemService(
                    Context.VIBRATOR_SERVICE);
            // Silent mode only vibrates, and repeat index 0 loops the pattern. During a call, a
            // single 1000 ms vibration replaces the sound.
            if (isSilent) {
                if (vibrate) {
                    m_Vibrator.vibrate(AlarmUtil.getVibratePattern(), 0);
                }
            } else {
                if (Utils.isCallStateIdle(this)) {
                    sMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    // The current alarm volume is saved before it is overridden, so
                    // stopPlayTimeout can put it back.
                    sharedPref.edit()
                            .putInt(TIMER_SOUND_PLAY_CURRENT_VOLUME,
                                    audioManager.getStreamVolume(AudioManager.STREAM_ALARM))
                            .apply();
                    audioManager.setStreamVolume(
                            AudioManager.STREAM_ALARM,
                            alarmVolume, 0);
                    sMediaPlayer.setLooping(true);
                    sMediaPlayer.prepare();

                    sMediaPlayer.start();

                    if (vibrate) {
                        AudioAttributes alarmAttr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                        m_Vibrator.vibrate(AlarmUtil.getVibratePattern(), 0, alarmAttr);
                    }
                } else {
                    m_Vibrator.vibrate(1000);
                }
            }
        } catch (Exception e) {
            // Any failure releases the player and restores the volume, so the next playTimeout
            // starts from a null player.
            stopPlayTimeout();
            Log.w(TAG, "playTimeout: exception", e);
        }
    }

    /**
     * Safe to call with nothing playing. The saved volume key is removed after restoring, so a
     * second call leaves the volume unchanged.
     */
    public void stopPlayTimeout() {
        Vibrator m_Vibrator = (Vibrator)getSystemService(
                Context.VIBRATOR_SERVICE);
        m_Vibrator.cancel();
        AudioManager audioManager = (AudioManager)getSystemService(
                Context.AUDIO_SERVICE);
        sMediaPlayer = AlarmUtil.killPlayer(this, sMediaPlayer);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains(TIMER_SOUND_PLAY_CURRENT_VOLUME)) {
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    sharedPref.getInt(
                            TIMER_SOUND_PLAY_CURRENT_VOLUME,
                            audioManager
                            .getStreamMaxVolume(AudioManager.STREAM_ALARM)),
                            0);
            sharedPref.edit()
                    .remove(TIMER_SOUND_PLAY_CURRENT_VOLUME)
                    .apply();
        }
    }

    /**
     * Full screen is used if any of these hold: the active user is not the owner, the screen is
     * off, notifications are blocked for the app, or the screen is on but locked.
     */
    public boolean shouldLaunchFullScreen() {
        return !(AlarmUtil.isUserAppOwner(
                this, TimerFragment.sTimer.getActiveUserId())) ||
            !AlarmUtil.isScreenOn(this) ||
            !AlarmUtil.areNotificationsAllowedForApp(this) ||
            (AlarmUtil.isScreenOn(this) && AlarmUtil.isLocked(this));
    }

    /**
     * A finishTime of -1 means the service's own deadline. Non-notification subscribers get the
     * remaining time at once instead of waiting for a tick, but only while the deadline is still
     * ahead.
     */
    public synchronized void subscribeForTime(
            TimerSubscriber timerFragment, long finishTime) {

        mSubscriber.add(new WeakReference<TimerSubscriber>(timerFragment));
        if (!(timerFragment instanceof NotificationSender)) {
            finishTime = finishTime == -1 ? mFinishAt : finishTime;
            long now = SystemClock.elapsedRealtime();
            if (now < finishTime) {
                timerFragment.updateTime(
                        false, finishTime - now);
            }
        }
    }

    /**
     * Removes both the given subscriber and any cleared references; i is decremented so the
     * element shifted into slot i is checked too.
     */
    public synchronized void unsubscribeForTime(TimerSubscriber subscriber) {
        for (int i = 0; i < mSubscriber.size(); i++) {
            final TimerSubscriber activeSubscriber = mSubscriber.get(i).get();
            if (activeSubscriber == null || activeSubscriber == subscriber) {
                mSubscriber.remove(i);
                i--;
            }
        }
    }
}
