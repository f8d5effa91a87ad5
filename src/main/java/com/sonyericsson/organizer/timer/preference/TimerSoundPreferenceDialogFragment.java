/*
 * Shows a single-choice list of sounds and previews each one while the user picks. The list is
 * built from the preference's default and silent entries followed by every sound of the
 * preference's ringtone type. Playback and alarm volume are controlled through the
 * RingtonePlayFragment that the target fragment provides, so the target has to implement
 * RingtonePlayFragment.Provider. The pending choice is kept in mValue across configuration changes
 * and passed to TimerSoundPreference.onDialogClosed; the preference only persists it after a
 * positive result.
 */
package com.sonyericsson.organizer.timer.preference;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;

import com.sonyericsson.organizer.R;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fragment that shows ringtones and can play them before allowing the user to pick one.
 */
public class TimerSoundPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Key for current value.
     */
    public static final String KEY_VALUE = "key_value";
    private RingtonePlayFragment mPlayFragment;
    private TimerSoundPreference mPreference;
    private String mValue;

    private Map<String, Uri> getSounds(int type) {
        // Asks RingtoneManager for every sound of the given type and reads each title and uri from
        // its cursor.
        RingtoneManager ringtoneManager = new RingtoneManager(getContext());
        ringtoneManager.setType(type);

        Cursor cursor = ringtoneManager.getCursor();
        // A TreeMap returns the sounds sorted by title; if two sounds share a title, only the last
        // one's uri is kept.
        Map<String, Uri> map = new TreeMap<>();
        while (cursor.moveToNext()) {
            String title = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            Uri uri = ringtoneManager.getRingtoneUri(cursor.getPosition());

            map.put(title, uri);
        }

        return map;
    }

    /**
     * Creates new instance of the fragment.
     *
     * @param preference
     *            Preference that will be associated with the dialog.
     * @return New instance of the fragment.
     */
    public static TimerSoundPreferenceDialogFragment newInstance(Preference preference) {
        final TimerSoundPreferenceDialogFragment fragment = new TimerSoundPreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, preference.getKey());
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        // Passes the button result straight to the preference, which treats it as positive only
        // when which is BUTTON_POSITIVE.
        mPreference.onDialogClosed(which == DialogInterface.BUTTON_POSITIVE, mValue);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPreference = (TimerSoundPreference) getPreference();

        // The dialog has to be shown with setTargetFragment set to a Provider, as
        // TimerPrefsFragment does; otherwise creation fails right here.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof RingtonePlayFragment.Provider) {
            mPlayFragment = ((RingtonePlayFragment.Provider) targetFragment).getRingtonePlayFragment();
        } else {
            throw new ClassCastException("Target fragment must implement RingtonePlayFragment.Provider");
        }

        // On a fresh open mValue stays null, so pressing OK before picking anything leaves the
        // preference unchanged.
        if (savedInstanceState != null) {
            mValue = savedInstanceState.getString(KEY_VALUE);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the dialog the same way the superclass does, except that it applies the app's
        // dialog style.
        final FragmentActivity activity = getActivity();
        final DialogPreference preference = getPreference();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DefaultDialogStyle)
                .setTitle(preference.getTitle()).setIcon(preference.getIcon())
                .setPositiveButton(preference.getPositiveButtonText(), this)
                .setNegativeButton(preference.getNegativeButtonText(), this);

        final View contentView = onCreateDialogView(activity);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(preference.getDialogMessage());
        }

        // Runs after the view is set, so the single-choice list and the OK and Cancel buttons from
        // onPrepareDialogBuilder take effect here.
        onPrepareDialogBuilder(builder);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the reference so onDialogClosed skips reset once this fragment has been
        // destroyed.
        mPlayFragment = null;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Stop ringtone and restore volume
        if (mPlayFragment != null) {
            // Stops the preview and restores the alarm volume before the choice is handed over,
            // whether the dialog was confirmed or not.
            mPlayFragment.reset();
        }

        mPreference.onDialogClosed(positiveResult, mValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // Create a map that will contain the titles and uris of the sounds.
        // Using a LinkedHashMap as the default and silent sound should be first by order
        Map<String, Uri> map = new LinkedHashMap<>();
        // Insertion order sets the list order: default first, silent second, then the sorted
        // system sounds.
        if (mPreference.getDefaultSoundUri() != null) {
            // Put default at top
            map.put(mPreference.getDefaultSoundTitle(), mPreference.getDefaultSoundUri());
        }
        if (mPreference.isShowSilent()) {
            // Put silent second
            map.put(mPreference.getSilentSoundTitle(), Uri.parse(""));
        }
        // Get rest of sounds and put them after
        map.putAll(getSounds(mPreference.getRingtoneType()));

        final String[] titles = map.keySet().toArray(new String[map.size()]);
        // Both arrays come from the same LinkedHashMap, so index i of uriArray belongs to
        // titles[i].
        final Uri[] uriArray = map.values().toArray(new Uri[map.size()]);

        // Setup radio / selection list.
        builder.setSingleChoiceItems(titles,
                // Checked item value:
                mPreference.getRingtoneValue() == null ? -1
                        : Arrays.asList(uriArray).indexOf(Uri.parse(mPreference.getRingtoneValue())),
                // Listener for selection:
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Uri uri = uriArray[which];
                        // stopRingtone also restores the volume, so each new pick starts from the
                        // original volume before it is raised again.
                        mPlayFragment.stopRingtone();
                        if (uri != null) {
                            if (!uri.toString().isEmpty()) {
                                // Only a real sound is previewed, at the timer volume from
                                // preferences; it plays until the next pick or until the dialog
                                // closes.
                                mPlayFragment.setVolumeFromPreferences();
                                mPlayFragment.playRingtone(uri);
                            }
                            mValue = uri.toString();
                        } else {
                            // A sound without a uri clears the choice, which the preference then
                            // ignores.
                            mValue = null;
                        }
                    }
                });

        // Replaces the preference's own button texts with the platform OK and Cancel labels.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending choice so it survives recreation and is read back in onCreate.
        outState.putString(KEY_VALUE, mValue);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the alarm volume back when the dialog leaves the screen.
        mPlayFragment.restoreVolume();
    }
}
