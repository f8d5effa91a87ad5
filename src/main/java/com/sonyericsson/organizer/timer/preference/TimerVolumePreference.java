/*
 * Shows a seek bar for the timer's alarm volume, from zero up to the alarm stream maximum, and
 * plays a short preview whenever the user finishes a change. Touch tracking and D-pad left/right
 * keys both go through onStartTracking and onStopTracking, and onProgressChanged records the value
 * and its source in between. Playback and volume changes go through the RingtonePlayFragment given
 * with setRingtonePlayFragment, which has to be set before the view is bound.
 */
package com.sonyericsson.organizer.timer.preference;

import android.content.Context;
import android.media.AudioManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.sonyericsson.organizer.R;

/**
 * A preference allowing the user to test and interact with the alarm volume.
 */
public class TimerVolumePreference extends Preference
        implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener {

    /**
     * Length of the preview played after each user change; the play fragment's handler then stops
     * it and restores the volume.
     */
    private static final long PLAY_DURATION_MILLIS = 3000;

    /**
     * Whether the most recent progress change came from the user; only such changes trigger a
     * preview.
     */
    private boolean mChangedFromUser;
    private int mMaxVolume;
    private RingtonePlayFragment mPlayFragment;
    private int mValue;

    private ImageView mVolumeIcon;

    public TimerVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.set_timer_volume);
    }

    private void initSeekBar(PreferenceViewHolder viewHolder) {
        final SeekBar seekBar = (SeekBar) viewHolder.findViewById(R.id.value_volume);

        // The bar runs from 0 to the alarm stream maximum; with nothing persisted it starts at the
        // maximum, so a maximum of 7 gives progress 7.
        int maxVolume = mPlayFragment.getMaxVolume();
        seekBar.setMax(maxVolume);
        mValue = getPersistedInt(maxVolume);
        seekBar.setProgress(mValue);

        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setOnKeyListener(this);

        mVolumeIcon = (ImageView) viewHolder.findViewById(R.id.timer_volume_icon);
    }

    private void onStartTracking(SeekBar seekBar) {
        // Stops a running preview while the user adjusts the bar; stopRingtone also restores the
        // original volume.
        if (mPlayFragment.isPlaying()) {
            mPlayFragment.stopRingtone();
        }
    }

    private void onStopTracking(SeekBar seekBar) {
        // Persisted on every release, even when the progress change came from code.
        persistInt(mValue);
        if (mChangedFromUser) {
            mPlayFragment.stopRingtone();
            // setVolume saves the original alarm volume only once, so repeated adjustments still
            // restore to the volume from before the first one.
            mPlayFragment.setVolume(seekBar.getProgress());
            // A null uri plays the ringtone stored in preferences.
            mPlayFragment.playRingtone(null, PLAY_DURATION_MILLIS);
        }
    }

    private void updateIcon() {
        // A value of zero shows the alarm-off icon.
        mVolumeIcon.setImageResource(mValue > 0 ? R.drawable.ic_timer_24dp : R.drawable.ic_alarm_off_24dp);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        initSeekBar(viewHolder);
        updateIcon();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // D-pad left and right act like touch tracking: key down starts tracking and key up ends
        // it.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                SeekBar seekBar = (SeekBar) v;
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        onStartTracking(seekBar);
                        break;
                    case KeyEvent.ACTION_UP:
                        onStopTracking(seekBar);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }

        // Returning false lets the SeekBar handle the key itself and move its progress.
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mChangedFromUser = fromUser;
        mValue = progress;
        updateIcon();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {

        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // Reads the alarm stream maximum from AudioManager and ignores the defaultValue argument.
        mValue = restorePersistedValue ? getPersistedInt(mMaxVolume) : mMaxVolume;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        onStartTracking(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onStopTracking(seekBar);
    }

    public void setRingtonePlayFragment(RingtonePlayFragment ringtonePlayFragment) {
        // TimerPrefsFragment passes null here in onDestroy to clear the reference.
        mPlayFragment = ringtonePlayFragment;
    }
}
