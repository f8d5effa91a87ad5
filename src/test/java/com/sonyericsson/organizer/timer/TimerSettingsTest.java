/*
 * Opens the settings activity on the timer preferences page, chosen by the fragmentToStart extra,
 * and checks that clicking the vibrate preference and moving the volume seek bar both write to the
 * default shared preferences.
 */
package com.sonyericsson.organizer.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;
import com.sonyericsson.organizer.settings.OrganizerSettingsActivity;
import com.sonyericsson.organizer.timer.preference.TimerPrefsFragment;
import com.sonyericsson.organizer.timer.preference.TimerVolumePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerSettingsTest {

    @Test
    public void settingsScreenStoresVolumeAndVibrate() {
        OrganizerSettingsActivity activity = Robolectric.buildActivity(
                OrganizerSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrganizerSettingsActivity.class)
                        .putExtra("fragmentToStart", TimerPrefsFragment.TAG)).setup().get();
        TimerPrefsFragment fragment = (TimerPrefsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TimerPrefsFragment.TAG);
        // The preferences on this page read and write the default shared preferences, so that is
        // where the test looks.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        Preference vibrate = fragment.findPreference(activity.getString(R.string.timer_vibrate_key));
        // A click toggles the stored value; starting from the default, the assertion expects true.
        vibrate.performClick();
        assertTrue(prefs.getBoolean(activity.getString(R.string.timer_vibrate_key), false));

        // Laying out the preference list creates its rows, so the volume seek bar can be found
        // inside it.
        RecyclerView list = TestHost.layOut(fragment.getListView());
        TimerVolumePreference volume = (TimerVolumePreference) fragment.findPreference(
                activity.getString(R.string.timer_volume_key));
        SeekBar seekBar = (SeekBar) list.findViewById(R.id.value_volume);
        // The test calls the start and stop tracking callbacks around setProgress as a drag would,
        // then reads the stored value.
        volume.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3);
        volume.onStopTrackingTouch(seekBar);
        // The default of -1 is outside the range of volumes, so a match shows that 3 was written.
        assertEquals(3, prefs.getInt(activity.getString(R.string.timer_volume_key), -1));
    }
}
