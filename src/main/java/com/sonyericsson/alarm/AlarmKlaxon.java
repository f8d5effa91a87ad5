/*
 * Started with an Alarm parcelled in its intent, it goes to the foreground with the ringing
 * notification. For a new alarm id it stops any current ringing and then plays; a repeat start for
 * the same id only replaces the stored Alarm. play sets the stream volume, loops the sound,
 * vibrates and schedules auto-silence, and stop undoes each of these, restoring the user's alarm
 * volume. Snooze and dismiss broadcasts go to Alarms for the current alarm, and a shared
 * preference flag records whether an alarm is playing.
 */
package com.sonyericsson.alarm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.sonyericsson.alarm.utils.VibeUtils;

/**
 * Rings an alarm: plays its sound on the alarm stream and vibrates, in the foreground with the
 * ringing notification, until it is snoozed, dismissed or silenced after its auto-silence time.
 */
public class AlarmKlaxon extends Service {

    private static final int NOTIFICATION_ID = 5000001;
    /**
     * This is both the delay before the first volume raise and the delay between later raises.
     */
    private static final long VOLUME_STEP_MILLIS = 1000;

    private final Handler mHandler = new Handler();
    private Alarm mAlarm;
    private MediaPlayer mPlayer;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    private int mVolume;
    /** The alarm volume the user had before the alarm played, or -1. */
    private int mUserVolume = -1;

    /**
     * Registered for the whole service lifetime from onCreate. Any action other than snooze is
     * handled as dismiss, and with this filter that can only be ALARM_DISMISS_ACTION.
     */
    private final BroadcastReceiver mActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAlarm == null) {
                return;
            }
            if ("com.sonyericsson.alarm.ALARM_SNOOZE".equals(intent.getAction())) {
                Alarms.snooze(AlarmKlaxon.this, mAlarm, null);
            } else {
                Alarms.dismissAlarm(AlarmKlaxon.this, mAlarm);
            }
        }
    };

    /**
     * Runs after autosilenttime minutes. It tells AlarmReceiver that the alarm was killed, along
     * with the timeout, then stops the service, whose onDestroy calls stop().
     */
    private final Runnable mSilence = new Runnable() {
        @Override
        public void run() {
            sendBroadcast(new Intent(Alarms.ALARM_KILLED).setClass(AlarmKlaxon.this, AlarmReceiver.class)
                    .putExtra(Alarms.ALARM_INTENT_EXTRA, mAlarm)
                    .putExtra(Alarms.ALARM_KILLED_TIMEOUT, mAlarm.autosilenttime));
            stopSelf();
        }
    };

    private final Runnable mRaiseVolume = new Runnable() {
        @Override
        public void run() {
            // Raises the volume one step per second and stops reposting once mAlarm.volume is
            // reached; for example, going from 1 to 7 takes six steps, about six seconds.
            if (mVolume < mAlarm.volume) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, ++mVolume, 0);
                mHandler.postDelayed(this, VOLUME_STEP_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        IntentFilter filter = new IntentFilter("com.sonyericsson.alarm.ALARM_SNOOZE");
        filter.addAction(Alarms.ALARM_DISMISS_ACTION);
        registerReceiver(mActionReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Alarm alarm = intent == null ? null : intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
        // With no alarm to ring there is nothing to do, so the service ends at once.
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start before any playing, so the service is in the foreground even when
        // the same alarm is delivered again.
        startForeground(NOTIFICATION_ID, AlarmReceiver.getNotification(this, alarm));
        // For the same id, ringing continues without a break and only the stored copy is replaced.
        if (mAlarm == null || mAlarm.id != alarm.id) {
            stop();
            mAlarm = alarm;
            play();
        } else {
            mAlarm = alarm;
        }
        // The wake lock held since the broadcast is released once the service is in the foreground
        // and ringing.
        AlarmAlertWakeLock.releaseCpuLock();
        return START_NOT_STICKY;
    }

    private void play() {
        setPlaying(true);
        if (mAlarm.alertType != Alarm.AlertType.VIBRATE_ONLY && mAlarm.alert != null) {
            // With increasing volume the stream starts at 1 and mRaiseVolume climbs to
            // mAlarm.volume; otherwise it starts at the target volume.
            mVolume = mAlarm.increasevolume ? 1 : mAlarm.volume;
            // Saved before the volume is overwritten so that stop() can put it back.
            mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mVolume, 0);
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                AlarmUtil.setDataSource(this, mPlayer, mAlarm.alert);
                mPlayer.setLooping(true);
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                // A failure is only logged, and vibration and auto-silence below still go ahead.
                Log.e("Could not play the alarm sound: " + e);
            }
            if (mAlarm.increasevolume) {
                mHandler.postDelayed(mRaiseVolume, VOLUME_STEP_MILLIS);
            }
        }
        if (mAlarm.alertType != Alarm.AlertType.SOUND_ONLY && VibeUtils.isVibrationSupported(this)) {
            // Prefers an effect from VibeUtils on API 26 and above; otherwise, or when it returns
            // null, the pattern repeats from index 0 until stop() cancels it.
            VibrationEffect effect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? VibeUtils.getVibrationEffect(this, mVibrator, mAlarm.alert) : null;
            if (effect != null) {
                mVibrator.vibrate(effect);
            } else {
                mVibrator.vibrate(AlarmUtil.getVibratePattern(), 0);
            }
        }
        if (mAlarm.autosilenttime > 0) {
            // Converts minutes to milliseconds; the long literal keeps the product out of int
            // range trouble, so 10 minutes gives 600000.
            mHandler.postDelayed(mSilence, mAlarm.autosilenttime * 60000L);
        }
    }

    private void stop() {
        // Both callbacks are removed first, so neither fires after the player is released or the
        // volume is restored.
        mHandler.removeCallbacks(mSilence);
        mHandler.removeCallbacks(mRaiseVolume);
        mPlayer = AlarmUtil.killPlayer(this, mPlayer);
        mVibrator.cancel();
        // Restored only when play() saved a value; -1 means nothing was saved, so a vibrate-only
        // or silent alarm leaves the volume alone.
        if (mUserVolume >= 0) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUserVolume, 0);
            mUserVolume = -1;
        }
        setPlaying(false);
    }

    private void setPlaying(boolean playing) {
        // apply() writes asynchronously, so a reader of PREF_ALARM_PLAYING can briefly see the old
        // value.
        getSharedPreferences(AlarmClockFragment.PREFERENCES, MODE_PRIVATE).edit()
                .putBoolean(Alarms.PREF_ALARM_PLAYING, playing).apply();
    }

    @Override
    public void onDestroy() {
        // stop() uses mVibrator and mAudioManager, which onCreate sets up.
        stop();
        unregisterReceiver(mActionReceiver);
        AlarmAlertWakeLock.releaseCpuLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
