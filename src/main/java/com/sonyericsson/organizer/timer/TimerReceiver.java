/*
 * Handles timer broadcasts. An expiry either starts a looping alarm sound or, during a phone call,
 * only stops any playing alarm, and then posts a status-bar notification; the stop actions silence
 * sound and vibration and remove that notification. The media player is static, so a stop
 * broadcast handled by a later call can still reach the player an earlier one started. The context
 * and telephony manager fields are reset on each onReceive before any helper runs. On expiry
 * startAlarm runs before createTimerNotification, because launchActivity sets the shared timer
 * mode that the notification step then keeps or overrides.
 */
package com.sonyericsson.organizer.timer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;

import java.io.IOException;

/**
 * Receiver which is triggered by a broadcast in order to handle the timer.
 */

public class TimerReceiver extends BroadcastReceiver {
    /**
     * An instance field, unlike the player, so stopAlarm only cancels a vibration started through
     * this same receiver object.
     */
    private Vibrator mVibrator = null;

    private Context mContext;
    private TelephonyManager mTelephonyManager;
    /**
     * Static so every onReceive sees the same player; a non-null value makes startAlarm do
     * nothing, which keeps a second start from stacking sounds.
     */
    private static MediaPlayer mMediaPlayer = null;

    /**
     * The notification is posted and cancelled under this one id, so each new post replaces the
     * previous timer notification.
     */
    private static final int NOTIFICATION_ID = 65538;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The helpers read these fields instead of taking parameters, so both must be set before
        // the dispatch below.
        mContext = context;
        mTelephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String action = intent.getAction();
        // Only start the alarm and alarm activity if we are not in a phone call
        if (TimerActivity.TimerFragment.TIMER_EXPIRED.equals(action)) {
            // Any state other than idle, ringing or off-hook, counts as being in a call.
            boolean inCall = (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
            if (inCall) {
                stopAlarm();
            } else {
                startAlarm();
            }
            // Posted on both branches and after startAlarm, so even when starting the sound fails
            // and stopAlarm cancels this id, a fresh notification still appears.
            createTimerNotification(inCall);
        } else if (TimerActivity.TimerFragment.TIMER_STOP.equals(action)) {
            // Both stop actions behave the same: vibration, sound and notification are all
            // cleared.
            stopAlarm();
        } else if (Alarms.STOP_TIMER.equals(action)) {
            stopAlarm();
        } else if (Alarms.START_TIMER.equals(action)) {
            // Unlike expiry, this path posts no notification; startAlarm makes its own call check
            // and only vibrates when a call is active.
            startAlarm();
        }
    }

    /**
     * Helper function to launch a notification that can persist across multiple launching of the
     * timer.
     *
     * @param inCall If the phone is in a call or not
     */
    private void createTimerNotification(boolean inCall) {
        // Build the NotificationCompat
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_timer)
                        .setContentTitle(mContext.getResources()
                                .getString(R.string.timer))
                        .setContentText(TimerService.getTimeString(0, 0, 0, false));

        // Define the Notification's expanded message and Intent:
        Intent timerIntent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK is required to start an activity from a non-activity context such as this
        // receiver's.
        timerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // Set TimerMode to indicate an ongoing timer if a call is currently active
        if (inCall) {
            // On the in-call path onReceive skips startAlarm, so launchActivity never set a mode
            // and this assignment is the only one.
            TimerActivity.TimerFragment.sTimer.mMode =
                    TimerActivity.TimerFragment.TimerMode.EXPIRE_WHILE_IN_CALL;
        } else if (TimerActivity.TimerFragment.sTimer.mMode
                != TimerActivity.TimerFragment.TimerMode.EXPIRE_ON_SCREEN_OFF) {
            // launchActivity has already set the mode; the screen-off expiry keeps its own.
            TimerActivity.TimerFragment.sTimer.mMode = TimerActivity.TimerFragment.TimerMode.EXPIRE;
        }

        // Tapping the notification opens the activity named by Organizer.TIMER.
        timerIntent.setClassName(mContext,Organizer.TIMER);

        NotificationManager nm = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Define the PendingIntent.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Organizer's parent stack sits beneath the timer intent, so Back from the opened timer
        // goes through Organizer's declared parents.
        stackBuilder.addParentStack(Organizer.class);
        stackBuilder.addNextIntent(timerIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // updates it in place.
        PendingIntent resultPendingIntent = stackBuilder
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Set the flag to automatically cancels the notification
        mBuilder.setAutoCancel(true);

        // Post a notification to be shown in the status bar
        nm.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void startAlarm() {
         // A player that already exists means an alarm was started and not stopped, so nothing is
         // done.
         if (mMediaPlayer == null) {
            Uri ringUri = null;
            SharedPreferences prefs = mContext.getSharedPreferences(TimerActivity.TimerFragment.SHARE_PREF,
                    Context.MODE_PRIVATE);
            // A null preference means no ringtone was chosen, and the bundled alarm sound below is
            // used.
            String ringUriPref = prefs.getString(TimerActivity.TimerFragment.SHARE_PREF_RINGTONE, null);
            if (ringUriPref != null) {
                ringUri = Uri.parse(ringUriPref);
            }
            try {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                }
                if (ringUri != null) {
                    try {
                        AlarmUtil.setDataSource(mContext, mMediaPlayer, ringUri);
                    } catch (IOException e) {
                        // reset returns the player to its idle state so a new data source can be
                        // set after the failed one; clearing ringUri sends control to the resource
                        // fallback.
                        mMediaPlayer.reset();
                        ringUri = null;
                    }
                }
                if (ringUri == null) {
                    AlarmUtil.setDataSourceFromResource(mContext.getResources(), mMediaPlayer,
                            R.raw.surface_alarm);
                }
                // The call state is checked again because the START_TIMER action reaches this
                // method without the check that expiry makes.
                if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    mMediaPlayer.setLooping(true);
                    // prepare is synchronous, so start can follow at once; any failure lands in
                    // the catch below.
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } else {
                    // During a call the alarm only vibrates for 1000 ms instead of sounding over
                    // the call.
                    mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    mVibrator.vibrate(1000);
                    // The unprepared player is released, so a later expiry can sound.
                    mMediaPlayer = AlarmUtil.killPlayer(mContext, mMediaPlayer);
                }
                // Reached on both branches, so the timer activity opens even when only vibrating.
                launchActivity();
            } catch (Exception e) {
                // Failed to start the sound for the alarm.
                stopAlarm();
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes startAlarm: vibration is cancelled only if started here, the player field takes
     * whatever killPlayer returns, and the notification is removed.
     */
    private void stopAlarm() {
        if (mVibrator != null) {
            mVibrator.cancel();
            mVibrator = null;
        }
        mMediaPlayer = AlarmUtil.killPlayer(mContext, mMediaPlayer);
        NotificationManager nm = (NotificationManager)mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification that createTimerNotification posted under the same id.
        nm.cancel(NOTIFICATION_ID);
    }

    /**
     * Helper function to launch the timer activity.
     */
    private void launchActivity() {
        // Set up an intent that notifies the application that the countdown is
        // expired. This only launches the timer activity.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With the screen off, CLEAR_TOP drops activities above an existing timer instance and the
        // EXPIRE_ON_SCREEN_OFF mode is later kept by createTimerNotification; with it on, the mode
        // is plain EXPIRE.
        if (!isScreenOn()) {
            TimerActivity.TimerFragment.sTimer.mMode =
                    TimerActivity.TimerFragment.TimerMode.EXPIRE_ON_SCREEN_OFF;
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            TimerActivity.TimerFragment.sTimer.mMode = TimerActivity.TimerFragment.TimerMode.EXPIRE;
        }

        intent.setClassName(mContext, Organizer.TIMER);
        mContext.startActivity(intent);
        // The full-screen alert is added only when the screen is off or more than one user exists;
        // on a multi-user device it is started for the current foreground user.
        if (!isScreenOn() || isMultiUserDevice()) {
            Intent timersAlert = getTimerAlertFullScreenIntent();
            if (isMultiUserDevice()) {
                mContext.startActivityAsUser(timersAlert, UserHandle.CURRENT);
            } else {
                mContext.startActivity(timersAlert);
            }
        }
    }

    private boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) mContext.
                getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    private Intent getTimerAlertFullScreenIntent() {
        Intent timersAlert = new Intent(mContext, TimerAlertFullScreen.class);
        // NO_USER_ACTION keeps this launch from counting as a user action, so the activity it
        // covers gets no user-leave hint.
        timersAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return timersAlert;
    }

    private boolean isMultiUserDevice() {
        UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        // Two or more users give true; a single user gives false.
        if (userManager.getUserCount() > 1) {
            return true;
        } else {
            return false;
        }
    }
}
