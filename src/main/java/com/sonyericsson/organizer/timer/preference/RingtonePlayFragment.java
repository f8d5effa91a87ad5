package com.sonyericsson.organizer.timer.preference;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.organizer.R;

/**
 * Fragment for playing ringtones.
 */
public class RingtonePlayFragment extends Fragment {

    /**
     * Tag for this fragment.
     */
    public static final String TAG = RingtonePlayFragment.class.getSimpleName();

    private AudioManager mAudioManager;
    private String mDefaultRingtoneUriString;
    private Ringtone mRingtone;
    private RingtoneStopHandler mRingtoneStopHandler;
    /**
     * Set once the original alarm volume is saved. restoreVolume writes the stream back only while
     * this is true and then clears it, so a second restore does nothing.
     */
    private boolean mShouldRestore;

    /**
     * Return a new instance of the fragment.
     *
     * @return The fragment
     */
    public static RingtonePlayFragment newInstance() {
        return new RingtonePlayFragment();
    }

    /**
     * Uses the sound saved in preferences, or the package default URI if none is saved. It can
     * return null when the URI does not resolve to a ringtone, so callers must check.
     */
    private Ringtone obtainCurrentRingtone() {
        String key = getContext().getResources().getString(R.string.timer_ringtone_key);
        String uri = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(key, mDefaultRingtoneUriString);
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
        if (ringtone != null) {
            // Plays through the alarm stream so that the volume set by setVolume applies to this
            // ringtone.
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_ALARM).build());
        }
        return ringtone;
    }

    private int obtainCurrentVolume() {
        String key = getResources().getString(R.string.timer_volume_key);
        // Falls back to the stream maximum when no volume has been saved.
        int defaultValue = getMaxVolume();
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(key,
                defaultValue);
    }

    /**
     * Returns max volume for alarm.
     *
     * @return max volume for alarm.
     */
    public int getMaxVolume() {
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Indicates if a ringtone is playing.
     *
     * @return true if playing, false otherwise.
     */
    public boolean isPlaying() {
        return mRingtone != null && mRingtone.isPlaying();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Built here because it needs the package name from a context. It is the fallback in
        // obtainCurrentRingtone when no sound preference is stored.
        mDefaultRingtoneUriString = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/2131230726";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRingtoneStopHandler = new RingtoneStopHandler();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels any timed stop and stops playback. Stopping playback also puts the alarm volume
        // back.
        reset();
    }

    /**
     * Play the ringtone indefinitely.
     *
     * @param uri
     *            Uri for the ringtone, if null play the one from shared preferences.
     */
    public void playRingtone(Uri uri) {
        playRingtone(uri, 0L);
    }

    /**
     * Play the ringtone.
     *
     * @param uri
     *            Uri for the ringtone, if null play the one from shared preferences.
     * @param playDurationMillis
     *            Duration in ms. 0 for indefinite duration.
     */
    public void playRingtone(Uri uri, long playDurationMillis) {
        // This replaces the previous ringtone without stopping it, so callers stop it first.
        mRingtone = uri == null ? obtainCurrentRingtone() : RingtoneManager.getRingtone(getContext(), uri);
        if (mRingtone != null) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_ALARM).build();
            mRingtone.setAudioAttributes(audioAttributes);
            mRingtone.play();
        }

        // Any pending stop is removed so the latest call decides when playback ends. Only a
        // positive duration schedules a new stop.
        mRingtoneStopHandler.removeMessages(0);
        if (playDurationMillis > 0) {
            mRingtoneStopHandler.sendEmptyMessageDelayed(0, playDurationMillis);
        }
    }

    /**
     * Restore the volume and stop the ringtone.
     */
    public void reset() {
        // The handler is created in onCreate, so reset can run before it exists.
        if (mRingtoneStopHandler != null) {
            mRingtoneStopHandler.removeMessages(0);
        }
        stopRingtone();
    }

    /**
     * Restore the volume to the original value.
     */
    public void restoreVolume() {
        if (mShouldRestore) {
            Context context = getContext();
            // When detached, the flag stays set so a later call can still restore the volume.
            if (context != null) {
                int volume = PreferenceManager.getDefaultSharedPreferences(context)
                        .getInt(context.getString(R.string.timer_alarm_volume_original_key), 0);
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                mShouldRestore = false;
            }
        }
    }

    /**
     * Set-up alarm volume.
     *
     * @param volume
     *            The volume to set.
     */
    public void setVolume(int volume) {
        // Saves what the stream holds now as the original, unless one is kept, then applies the
        // new volume.
        storeOriginalAlarmVolume(getContext());
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
    }

    /**
     * Set-up alarm volume from shared preferences.
     *
     * @see #storeOriginalAlarmVolume(Context)
     * @see #restoreVolume()
     */
    public void setVolumeFromPreferences() {
        storeOriginalAlarmVolume(getContext());
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, obtainCurrentVolume(), 0);
    }

    /**
     * Stop the ringtone.
     */
    public void stopRingtone() {
        // The volume is restored even if no ringtone was obtained.
        if (mRingtone != null) {
            mRingtone.stop();
        }
        restoreVolume();
    }

    private void storeOriginalAlarmVolume(Context context) {
        // A stored original stays until it is restored, so a second change keeps it.
        if (mShouldRestore) {
            return;
        }
        int alarmVolume = AlarmUtil.getStreamVolume(mAudioManager, AudioManager.STREAM_ALARM);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.timer_alarm_volume_original_key), alarmVolume).apply();
        mShouldRestore = true;
    }

    public interface Provider {
        RingtonePlayFragment getRingtonePlayFragment();
    }

    /**
     * Runs on the main looper so the timed stop happens on the same thread as the fragment's other
     * calls.
     */
    public final class RingtoneStopHandler extends Handler {
        private RingtoneStopHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            stopAlarmSound();
        }

        private void stopAlarmSound() {
            if (mRingtone != null && mRingtone.isPlaying()) {
                mRingtone.stop();
            }

            // The volume is restored even if the ringtone had already finished by itself.
            restoreVolume();
        }
    }
}
