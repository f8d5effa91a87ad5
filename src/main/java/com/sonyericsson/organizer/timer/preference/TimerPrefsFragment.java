package com.sonyericsson.organizer.timer.preference;

import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.utils.VibeUtils;
import com.sonyericsson.organizer.R;

import java.util.Objects;

/**
 * A PreferenceFragment to set-up timer preferences.
 */
public class TimerPrefsFragment extends PreferenceFragmentCompat implements RingtonePlayFragment.Provider {
    /**
     * The tag to use for the DialogFragment from super class PreferenceFragmentCompat.
     */
    private static final String PREFERENCE_FRAGMENT_DIALOG_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
    /**
     * Tag for this fragment.
     */
    public static final String TAG = TimerPrefsFragment.class.getSimpleName();

    /**
     * Headless child fragment that owns playback. It is shared with the volume preference and,
     * through Provider, with the sound dialog.
     */
    private RingtonePlayFragment mPlayFragment;

    private TimerVolumePreference mTimerVolumePreference;

    /**
     * Creates a new instance of the fragment.
     *
     * @return A new instance of the fragment.
     */
    public static TimerPrefsFragment newInstance() {
        return new TimerPrefsFragment();
    }

    @Override
    public RingtonePlayFragment getRingtonePlayFragment() {
        return mPlayFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_timer);

        // On first creation the play fragment is added. After recreation the child manager has
        // already restored it, so it is looked up by tag to avoid adding a duplicate.
        if (savedInstanceState == null) {
            mPlayFragment = RingtonePlayFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(mPlayFragment, RingtonePlayFragment.TAG)
                    .commit();
        } else {
            mPlayFragment = (RingtonePlayFragment) getChildFragmentManager().findFragmentByTag(
                    RingtonePlayFragment.TAG);
        }
        mTimerVolumePreference = (TimerVolumePreference) findPreference(getString(R.string.timer_volume_key));
        // This must be set before the preference binds its view, because binding calls
        // getMaxVolume on it.
        mTimerVolumePreference.setRingtonePlayFragment(mPlayFragment);

        SwitchPreference vibrationPref = (SwitchPreference) findPreference(getString(R.string.timer_vibrate_key));
        // When the device has no vibration support, the vibration switch is removed from the sound
        // category.
        if (!VibeUtils.isVibrationSupported(getContext())) {
            PreferenceCategory prefCat = (PreferenceCategory) findPreference(getString(R.string.
                    timer_sound_category));
            prefCat.removePreference(vibrationPref);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Intentionally doing nothing as onCreate performs the inflation and preparation
        // of the fragment.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater deviceDefaultInflater = Alarms.getDeviceDefaultInflaterAppContext(container);

        View view = super.onCreateView(deviceDefaultInflater, container, savedInstanceState);
        int backgroundResource =
                Alarms.getBackgroundDrawableResource(getActivity().getTheme());
        // A value of 0 means no background resource, so the view's own background is left
        // unchanged.
        if (backgroundResource != 0) {
            Objects.requireNonNull(view).setBackgroundResource(backgroundResource);
        }

        // We do NOT want dividers displayed in the List, so set the height to 0.
        setDividerHeight(0);

        // Re-set the same background again on platform versions above N.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && backgroundResource != 0) {
            Objects.requireNonNull(view).setBackgroundResource(backgroundResource);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the preference's link so it no longer holds this fragment's play fragment.
        mTimerVolumePreference.setRingtonePlayFragment(null);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof TimerSoundPreference) {
            // Stop ringtone and restore volume before switching to sounds dialog
            if (mPlayFragment != null) {
                mPlayFragment.reset();
            }
            final DialogFragment dialogFragment = TimerSoundPreferenceDialogFragment.newInstance(preference);
            // The dialog reaches the play fragment through this target. Its onCreate throws if the
            // target does not implement Provider. The superclass dialog tag is reused for showing.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), PREFERENCE_FRAGMENT_DIALOG_TAG);
        } else {
            // Let the super class handle all other preferences.
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
