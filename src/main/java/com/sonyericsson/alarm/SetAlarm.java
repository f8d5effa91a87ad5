/*
 * Fragment that shows and edits one alarm's settings (smart alarm, alert type, sound, rising
 * volume, snooze length, side-key behaviour and auto-silent time) and writes it through Alarms
 * when Done is pressed. The alarm comes from the fragment arguments or saved state, or is built or
 * loaded from the database by initAlarm, which runs from a Handler post after the view is
 * inflated. mIsInitThreadFinished marks that load as done, and clicks, action-bar buttons and
 * ringtone results check it before touching mAlarm. Row clicks open SingleChoiceDialog,
 * SnoozeTimePicker or the system ringtone picker, and their callbacks write the choice into mAlarm
 * and refresh that row's summary. saveAlarm first reconciles mAlarm with the stored row, then adds
 * or updates it.
 */
package com.sonyericsson.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.alarm.component.SingleChoiceDialog;
import com.sonyericsson.alarm.utils.VibeUtils;
import com.sonyericsson.analytics.IddReporter;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.ViewPager;
import com.sonyericsson.organizer.components.OnSnoozeTimePickedListener;
import com.sonyericsson.organizer.components.SnoozeTimePicker;
import com.sonyericsson.organizer.permission.PermissionUtils;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

/**
 * This fragment corresponds to alarm settings UI when an alarm is added/edited.
 */
public class SetAlarm extends Fragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        SingleChoiceDialog.OnDialogSingleSelectedListener, OnSnoozeTimePickedListener {

    public static final String TAG = "SetAlarmFragment";

    /**
     * Request code for the ringtone picker, matched in onActivityResult to pick out its result.
     */
    private static final int RINGTONE_REQUEST_CODE = 2;
    private static final String ALARM_ID = "alarm_id";
    /**
     * Marker looked for in a picked ringtone URI; a URI containing it does not trigger the storage
     * permission request.
     */
    private static final String MEDIA_INTERNAL = "media/internal";

    public static final String ALARM_KEY = "alarm";

    /**
     * Alarm being edited; it stays null until arguments, saved state or initAlarm fill it, and
     * every settings callback writes into it.
     */
    public Alarm mAlarm;
    /**
     * Id of the edited alarm; -1 marks a new alarm that saveAlarm will add rather than update.
     */
    private int mId = -1;
    private AudioManager mAudioManager;
    /**
     * Monitor that onActivityResult waits on until the alarm load has finished.
     */
    private final Object mInitLock = new Object();

    /**
     * Time of the last accepted row click, used to drop a second click that comes within
     * DOUBLE_CLICK_THRESHOLD milliseconds.
     */
    private long mLastClick;
    private static final long DOUBLE_CLICK_THRESHOLD = 500;

    private CheckBox mSmartAlarmCheckBox;
    /**
     * Caches the paired-device lookup so showSmartAlarm asks Organizer at most once while an
     * activity is attached.
     */
    private boolean mSmartDevicePairedChecked = false;
    private boolean mSmartDevicePaired = false;

    private View mAlarmTypeLayout;
    private TextView mAlarmTypeTitle;
    private TextView mAlarmTypeSummary;

    private View mSnoozeTimeLayout;
    private TextView mSnoozeTimeTitle;
    private TextView mSnoozeTimeSummary;

    private View mAlarmIncreaseVolumeLayout;
    private View mAlarmIncreaseIndicatorLayout;

    private TextView mAlarmIncreaseTextTitle;
    private Switch mAlarmIncreaseVolumeSwitch;

    private TextView mAlarmSoundTitle;
    private TextView mAlarmSoundSummary;
    private View mAlarmSoundLayout;

    private TextView mSmartAlarmTitle;
    private TextView mSmartAlarmSummary;
    private View mSmartAlarmLayout;

    private View mSideKeyBehaviourLayout;
    private TextView mSideKeyBehaviourTitle;
    private TextView mSideKeyBehaviourSummary;

    private View mAutoSilentLayout;
    private TextView mAutoSilentTitle;
    private TextView mAutoSilentSummary;

    private static final String TAG_DLG_ALARM_TYPE = "AlarmTypeDialog";
    private static final String TAG_DLG_SNOOZE_TIME = "SnoozeDialog";
    private static final String TAG_DLG_SIDE_KEY_BEHAVIOUR = "SideKeyBehaviourDialog";
    private static final String TAG_DLG_AUTO_SILENT_TIME = "AutoSilentDialog";

    /**
     * False while the posted initAlarm has not run yet; clicks and action-bar buttons do nothing
     * until it is true.
     */
    private boolean mIsInitThreadFinished = false;

    private View mSetAlarmView = null;
    private boolean mStartedByWrapper = false;
    /**
     * Whether an alarm was playing when the fragment was created; refreshAlarmIfNecessary uses it
     * to reload the alarm after a dismissal.
     */
    private boolean mAlarmPlayingOnCreate = false;

    private static final String STARTED_BY_WRAPPER = "startedByWrapper";
    private static final String[] READ_EXTERNAL_STORAGE_REQUEST = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Request code passed with the storage permission request; no result handler in this fragment
     * matches it.
     */
    private static final int REQUEST_CODE_NONE = 0;

    /**
     * Smart alarm and rising volume are toggled through their indicator areas as well as the
     * widgets themselves, and both widgets report changes to onCheckedChanged.
     */
    private void bindWidgetsActions() {
        setupCheckBox(mSmartAlarmLayout.findViewById(R.id.indicator_smartalarm), mSmartAlarmCheckBox);
        setupSwitcher(mAlarmIncreaseIndicatorLayout, mAlarmIncreaseVolumeSwitch);
    }

    /**
     * Preselects the entry whose value equals the alert type's ordinal; for example, with values
     * {0, 1, 2} and ordinal 2 the third entry is checked.
     */
    private DialogFragment createAlarmTypeDialog() {
        return SingleChoiceDialog.newInstance(TAG_DLG_ALARM_TYPE,
                getResources().getStringArray(R.array.setting_alarm_type_entries),
                getArrayIndex(getResources().getIntArray(R.array.setting_alarm_type_values),
                        mAlarm.alertType.ordinal()),
                R.string.setting_alarm_type_title);
    }

    /**
     * The values array holds minutes as strings, so the current auto-silent time is matched as
     * text to find the preselected entry.
     */
    private DialogFragment createAutoSilentTimeDialog() {
        return SingleChoiceDialog.newInstance(TAG_DLG_AUTO_SILENT_TIME,
                getResources().getStringArray(R.array.snooze_duration_entries),
                getArrayIndex(getResources().getStringArray(R.array.snooze_duration_values), mAlarm.autosilenttime),
                R.string.auto_silent_time);
    }

    /**
     * keybehaviour is used directly as the entry index, so the stored value and the entries array
     * must share the same order.
     */
    private DialogFragment createSideKeyBehaviourDialog() {
        return SingleChoiceDialog.newInstance(TAG_DLG_SIDE_KEY_BEHAVIOUR,
                getResources().getStringArray(R.array.volume_button_setting_entries),
                mAlarm.keybehaviour,
                R.string.volume_button_setting_title);
    }

    private DialogFragment createSnoozeTimeDialog() {
        return SnoozeTimePicker.newInstance(mAlarm.snoozetime);
    }

    /**
     * Linear search that returns the position of the first element equal to key, or -1 when none
     * matches; for example, {5, 10, 15} with key 10 gives 1.
     */
    private int getArrayIndex(int[] values, int key) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search over string values: key 10 becomes "10", and {"5", "10", "15"} gives 1.
     */
    private int getArrayIndex(String[] values, int key) {
        String keyStr = String.valueOf(key);
        for (int i = 0; i < values.length; ++i) {
            if (values[i].equals(keyStr)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the singular string only for exactly 1 minute; any other count, including 0, uses the
     * plural form with a locale-formatted number.
     */
    private String getSnoozeTimeSummary(int snoozeTime) {
        int resId;
        if (snoozeTime == 1) {
            resId = R.string.minute;
        } else {
            resId = R.string.minutes;
        }
        return getString(resId, DateTimeUtils.getLocaleFormattedNumber(snoozeTime));
    }

    /**
     * Formats hour and minute on today's calendar date; the result is null when no activity is
     * attached outside the Hindi-locale branch.
     */
    private String getTimeString(int hour, int minutes) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minutes);
        String timeString = null;
        // For Hindi, the device's time pattern is rebuilt with SimpleDateFormat in the default
        // locale instead of going through Alarms.formatTime.
        if (Locale.getDefault().getLanguage().equals("hi")) {
            SimpleDateFormat is24Format = (SimpleDateFormat) DateFormat.getTimeFormat(getActivity().getApplicationContext());
            String is24Pattern = is24Format.toLocalizedPattern();
            SimpleDateFormat f = new SimpleDateFormat(is24Pattern, Locale.getDefault());
            timeString = f.format(cal.getTime());
        } else if (getActivity() != null) {
            timeString = Alarms.formatTime(getActivity().getApplicationContext(), cal);
        }
        return timeString;
    }

    /**
     * Runs from the Handler post in onCreateView, after the current UI work finishes, and fills
     * mAlarm before opening the click gate.
     */
    private void initAlarm() {
        Alarm alarm;
        if (mId == -1) {
            // A new alarm starts at the current alarm-stream volume.
            alarm = new Alarm();
            alarm.volume = AlarmUtil.getStreamVolume(mAudioManager, AudioManager.STREAM_ALARM);
        } else {
            FragmentActivity activity = getActivity();
            // The fragment may already be detached when the posted task runs; then nothing is loaded
            // and there is no screen left to close.
            if (activity == null) {
                finish();
                return;
            }
            alarm = Alarms.getAlarm(activity, mId);
            // A stored alarm with no positive volume is given the current alarm-stream volume.
            if (alarm.volume <= 0) {
                alarm.volume = AlarmUtil.getStreamVolume(mAudioManager, AudioManager.STREAM_ALARM);
            }
        }

        mAlarm = alarm;
        updateWidgets(mAlarm);

        // Set last, after updateWidgets, so clicks and the Done button only act on a fully loaded
        // alarm.
        mIsInitThreadFinished = true;
    }

    /**
     * Each settings row reuses the same title and summary ids, so every lookup is scoped to its
     * row layout rather than the whole view.
     */
    private void initWidgets() {
        mSmartAlarmLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_smartalarm_layout);
        mSmartAlarmTitle = mSmartAlarmLayout.findViewById(R.id.title);
        mSmartAlarmSummary = mSmartAlarmLayout.findViewById(R.id.summary);
        mSmartAlarmCheckBox = mSmartAlarmLayout.findViewById(R.id.checkbox_smartalarm);
        // The smart alarm row is hidden when the permission is missing or no device is paired.
        if (!showSmartAlarm()) {
            mSmartAlarmLayout.setVisibility(View.GONE);
        }

        mAlarmIncreaseVolumeLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_increasing_volume_layout);
        mAlarmIncreaseTextTitle = mAlarmIncreaseVolumeLayout.findViewById(R.id.title);
        mAlarmIncreaseIndicatorLayout = mAlarmIncreaseVolumeLayout.findViewById(R.id.indicator_increase_volume);
        mAlarmIncreaseVolumeSwitch = mAlarmIncreaseIndicatorLayout.findViewById(R.id.switch_increase);

        mAlarmTypeLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_type_layout);
        mAlarmTypeTitle = mAlarmTypeLayout.findViewById(R.id.title);
        mAlarmTypeSummary = mAlarmTypeLayout.findViewById(R.id.summary);

        mSnoozeTimeLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_snooze_time_layout);
        mSnoozeTimeTitle = mSnoozeTimeLayout.findViewById(R.id.title);
        mSnoozeTimeSummary = mSnoozeTimeLayout.findViewById(R.id.summary);

        mAlarmSoundLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_alarm_sound_layout);
        mAlarmSoundTitle = mAlarmSoundLayout.findViewById(R.id.title);
        mAlarmSoundSummary = mAlarmSoundLayout.findViewById(R.id.summary);

        mSideKeyBehaviourLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_side_key_behaviour_layout);
        // Only the side-key row gets its own top and bottom padding from dimension resources; its
        // horizontal padding is set to zero.
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.side_key_behaviour_item_padding_top);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.side_key_behaviour_item_padding_bottom);
        mSideKeyBehaviourLayout.setPadding(0, paddingTop, 0, paddingBottom);
        mSideKeyBehaviourTitle = mSideKeyBehaviourLayout.findViewById(R.id.title);
        mSideKeyBehaviourSummary = mSideKeyBehaviourLayout.findViewById(R.id.summary);

        mAutoSilentLayout = mSetAlarmView.findViewById(R.id.alarm_set_alarm_auto_silent_layout);
        mAutoSilentTitle = mAutoSilentLayout.findViewById(R.id.title);
        mAutoSilentSummary = mAutoSilentLayout.findViewById(R.id.summary);
    }

    /**
     * True only while the fragment is added and neither being removed nor detached; showDialog
     * uses it before touching the child fragment manager.
     */
    private boolean isFragmentStateValid() {
        return !isRemoving() && !isDetached() && isAdded();
    }

    /**
     * The id -1 opens an empty new alarm; any other id is loaded from the database in initAlarm
     * unless an alarm is restored.
     */
    public static SetAlarm newInstance(int alarmId, boolean startedByWrapper) {
        final SetAlarm fragment = new SetAlarm();
        Bundle args = new Bundle();
        args.putInt(ALARM_ID, alarmId);
        args.putBoolean(STARTED_BY_WRAPPER, startedByWrapper);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing the alarm as a parcelable lets onCreateView show it at once and skip the database
     * load.
     */
    public static SetAlarm newInstance(int alarmId, boolean startedByWrapper, Alarm alarm) {
        final SetAlarm fragment = new SetAlarm();
        Bundle args = new Bundle();
        args.putInt(ALARM_ID, alarmId);
        args.putBoolean(STARTED_BY_WRAPPER, startedByWrapper);
        args.putParcelable(ALARM_KEY, alarm);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the formatted alarm time as a long toast on the application context, handing it to
     * ToastMaster before showing it.
     */
    public static void popAlarmSetToast(Context context, long timeInMillis) {
        Context appContext = context.getApplicationContext();
        String timeString = Alarms.formatTime(appContext, timeInMillis);
        Toast toast = Toast.makeText(appContext, timeString, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    /**
     * Requires the host activity to be a FragmentWrapperActivity; the text is set there for
     * display after this screen closes.
     */
    private void prepareSnackBarText() {
        FragmentWrapperActivity activity = ((FragmentWrapperActivity) getActivity());
        activity.setReturnText(getString(R.string.alarm_saved_snackbar_text));
    }

    /**
     * Replaces the edited alarm with the one stored in DB if its status or enabled state
     * differs, or if the alarm was recently dismissed while it was playing on creation.
     *
     * @return true if the alarm was replaced, otherwise false.
     */
    private boolean refreshAlarmIfNecessary() {
        // Reads the flag set when an alarm was dismissed and clears it right away, so a later save
        // does not see the same dismissal again.
        boolean shouldRefresh = false;

        Alarm alarmInDb = Alarms.getAlarm(getActivity(), mAlarm.id);
        SharedPreferences sharedPreferences = getActivity()
                .getSharedPreferences(AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        boolean recentlyDismissed = sharedPreferences.getBoolean(Alarms.PREF_RECENTLY_DISMISSED, false);
        if (recentlyDismissed) {
            sharedPreferences.edit().putBoolean(Alarms.PREF_RECENTLY_DISMISSED, false).apply();
        }
        // For example, if the alarm was snoozed in the database while the user edited a copy that
        // still says enabled, the stored row replaces the copy.
        if (alarmInDb.status != mAlarm.status || alarmInDb.enabled != mAlarm.enabled
                || (recentlyDismissed && mAlarmPlayingOnCreate)) {
            shouldRefresh = true;
            mAlarm = alarmInDb;
        }
        return shouldRefresh;
    }

    /**
     * Called on Done before the screen closes; it must run after the alarm load, which the Done
     * handlers ensure by checking mIsInitThreadFinished.
     */
    private void saveAlarm() {
        final boolean alarmReloaded = refreshAlarmIfNecessary();

        mAlarm.id = mId;
        // New alarms, and disabled ones not snoozed and not just reloaded, are switched on; a
        // reloaded alarm keeps the state the database holds.
        if (mAlarm.id == -1
                || (!mAlarm.enabled && mAlarm.status != Alarm.Status.SNOOZED
                && !alarmReloaded)) {
            mAlarm.enabled = true;
            mAlarm.status = Alarm.Status.ENABLED;
        }
        // Time is reset to 0 and vibration follows the alert type: every type except SOUND_ONLY
        // vibrates.
        mAlarm.time = 0;
        mAlarm.smartEnabled = mSmartAlarmCheckBox.isChecked();
        mAlarm.vibrate = mAlarm.alertType != Alarm.AlertType.SOUND_ONLY;

        if (mAlarm.id == -1) {
            // Starts at 1 to count the alarm being created; with 3 stored alarms the report gets
            // 4.
            int numberOfExistingAlarms = 1;
            Cursor cursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());
            if (cursor != null) {
                try (cursor) {
                    numberOfExistingAlarms += cursor.getCount();
                }
            }
            IddReporter.reportCreateAlarm(mAlarm, numberOfExistingAlarms);
            Alarms.addAlarm(getActivity(), mAlarm);

            // mId is taken back from mAlarm after adding, so a second save in the same session
            // updates instead of adding again.
            mId = mAlarm.id;
        } else {
            mAlarm.deleteAfterUse = false;
            Alarms.setAlarm(getActivity(), mAlarm, true);
        }
        if (mAlarm.smartEnabled) {
            // Turning smart alarm on here also asks Alarms to turn smart mode off on the other
            // alarms.
            Alarms.disableSmartForOtherAlarms(getActivity(), mAlarm);
        }
    }

    /**
     * A null or empty URI is shown as the silent summary; otherwise the ringtone's title is shown,
     * and the summary is left unchanged when no Ringtone can be built.
     */
    private void setAlarmSoundRingtoneAndSummary(Uri uri) {
        if (uri == null || uri.toString().length() <= 0) {
            mAlarmSoundSummary.setText(R.string.silent_alarm_summary);
        } else {
            Ringtone alert = RingtoneManager.getRingtone(getActivity(), uri);
            if (alert != null) {
                mAlarmSoundSummary.setText(alert.getTitle(getActivity()));
            }
        }
    }

    /**
     * Keyboard navigation of the surrounding pager is turned off in onStart and back on in onStop,
     * and nothing happens when no pager is found.
     */
    private void setKeyboardEnabled(boolean enabled) {
        ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.pager);
        if (viewPager != null) {
            viewPager.setKeyboardEnabled(enabled);
        }
    }

    /**
     * A click on the indicator area toggles the checkbox, which fires onCheckedChanged; the smart
     * alarm summary is refreshed after its checkbox flips.
     */
    private void setupCheckBox(View indicatorLayout, CheckBox checkBox) {
        checkBox.setOnCheckedChangeListener(this);
        indicatorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkBox.toggle();
                if (checkBox == mSmartAlarmCheckBox) {
                    updateSmartAlarmWidget();
                }
            }
        });
    }

    private void setupSwitcher(View indicatorLayout, Switch switcher) {
        switcher.setOnCheckedChangeListener(this);
        indicatorLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switcher.toggle();
            }
        });
    }

    /**
     * Needs the smart-device permission; the paired state is looked up once with an attached
     * activity and then reused, and reads as false without an activity.
     */
    private boolean showSmartAlarm() {
        if (PermissionUtils.isPermissionGranted(getActivity(), Organizer.READ_SMART_DEVICES)) {
            if (!mSmartDevicePairedChecked) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    mSmartDevicePaired = Organizer.isSmartDevicePaired(activity);
                    mSmartDevicePairedChecked = true;
                } else {
                    mSmartDevicePaired = false;
                }
            }
            return mSmartDevicePaired;
        } else {
            return false;
        }

    }

    private void updateSmartAlarmWidget() {
        if (showSmartAlarm()) {
            // Checking smart alarm with no interval set gives it 30 minutes.
            if (mAlarm.smartIntervalMinutes <= 0 && mSmartAlarmCheckBox.isChecked()) {
                // Set default smart alarm interval
                mAlarm.smartIntervalMinutes = 30;
            }

            if (mSmartAlarmCheckBox.isChecked()) {
                // The window starts interval minutes before the alarm: 07:00 with 30 minutes gives
                // 420 - 30 = 390, so hour 6 and minute 30, shown as 06:30 - 07:00.
                int startMinutes = mAlarm.hour * 60 + mAlarm.minutes - mAlarm.smartIntervalMinutes;
                int startHour = startMinutes / 60;
                int startMinute = startMinutes % 60;
                String summary = getTimeString(startHour, startMinute)
                        + " - "
                        + getTimeString(mAlarm.hour, mAlarm.minutes);
                mSmartAlarmSummary.setVisibility(View.VISIBLE);
                mSmartAlarmSummary.setText(summary);
            } else {
                mSmartAlarmSummary.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes every row's text and enabled state from the alarm; it returns without changes when
     * no activity is attached.
     */
    private void updateWidgets(Alarm alarm) {
        if (getActivity() == null) {
            Log.w("SetAlarmFragment: Not connected to activity");
            return;
        }

        if (showSmartAlarm()) {
            mSmartAlarmTitle.setText(R.string.smart_alarm_title);
            mSmartAlarmCheckBox.setChecked(mAlarm.smartEnabled);
            updateSmartAlarmWidget();
        }

        mAlarmTypeTitle.setText(R.string.setting_alarm_type_title);
        mAlarmTypeSummary.setText(getAlertType(alarm));

        // The sound and rising-volume rows are disabled when the alarm only vibrates.
        boolean enabled = alarm.alertType != Alarm.AlertType.VIBRATE_ONLY;

        mAlarmSoundTitle.setText(R.string.alarm_style_edit_lbl_style_audio);
        mAlarmSoundLayout.setEnabled(enabled);
        setAlarmSoundRingtoneAndSummary(alarm.alert);

        mAlarmIncreaseTextTitle.setText(R.string.volume_increase_title);
        mAlarmIncreaseVolumeSwitch.setChecked(alarm.increasevolume);
        mAlarmIncreaseIndicatorLayout.setEnabled(enabled);
        mAlarmIncreaseVolumeLayout.setEnabled(enabled);

        mSnoozeTimeTitle.setText(R.string.snooze_duration_title);
        mSnoozeTimeSummary.setText(getSnoozeTimeSummary(alarm.snoozetime));

        mSideKeyBehaviourTitle.setText(R.string.volume_button_setting_title);
        mSideKeyBehaviourSummary.setText(getSideKeyBehaviour(alarm));

        mAutoSilentTitle.setText(R.string.auto_silent_time);
        mAutoSilentSummary.setText(getString(R.string.minutes, DateTimeUtils.getLocaleFormattedNumber(alarm.autosilenttime)));

        // The alert type row is shown only on devices with vibration support.
        mAlarmTypeLayout.setVisibility(VibeUtils.isVibrationSupported(getContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Finishes the hosting activity.
     */
    public void finish() {
        // Does nothing when the fragment is no longer attached.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Return string describing alert type.
     */
    public String getAlertType(Alarm alarm) {
        int resId;
        // Every alert type shown here maps to a string, and any other value throws
        // IllegalStateException.
        switch (alarm.alertType) {
            case SOUND_AND_VIBRATE:
                resId = R.string.alarm_type_sound_and_vibration;
                break;
            case SOUND_ONLY:
                resId = R.string.alarm_type_sound_only;
                break;
            case VIBRATE_ONLY:
                resId = R.string.alarm_type_vibration_only;
                break;

            default:
                throw new IllegalStateException("Unsupported alert type: " + alarm.alertType);
        }
        return getString(resId);
    }

    public String getSideKeyBehaviour(Alarm alarm) {
        // keybehaviour must be a valid index into the entries array.
        return getResources().getStringArray(R.array.volume_button_setting_entries)[alarm.keybehaviour];
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Make sure that the init alarm task execute before updating alarm
        synchronized (mInitLock) {
            // Waits on the flag in a loop under mInitLock so the picked ringtone is written into
            // the loaded alarm; an interrupt only logs and lets the method go on.
            try {
                while (!mIsInitThreadFinished) {
                    mInitLock.wait();
                }
            } catch (InterruptedException e) {
                Log.w(e.getMessage());
            }
        }

        if (requestCode == RINGTONE_REQUEST_CODE && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            // "Silent" in the picker comes back as no URI, which is stored as an empty URI so
            // setAlarmSoundRingtoneAndSummary shows the silent summary.
            if (null == uri) {
                uri = Uri.parse("");
            }

            if (Activity.RESULT_OK == resultCode) {
                // Storage permission is requested only when it is missing and the picked sound is
                // not in internal media, presumably so external sounds can be read.
                final boolean requestPermission = ContextCompat.checkSelfPermission(
                        getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED
                        && !uri.toString().contains(MEDIA_INTERNAL);

                if (requestPermission) {
                    ActivityCompat.requestPermissions(
                            getActivity(), READ_EXTERNAL_STORAGE_REQUEST, REQUEST_CODE_NONE);
                }
            }

            // The URI is stored even when the result code is not OK, as long as the picker
            // returned data.
            mAlarm.alert = uri;
            setAlarmSoundRingtoneAndSummary(uri);
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the rising-volume switch sets increasevolume, but every checked change, including
        // the smart alarm checkbox, sets volumesetting to the new state.
        if (buttonView == mAlarmIncreaseVolumeSwitch) {
            mAlarm.increasevolume = isChecked;
        }
        mAlarm.volumesetting = isChecked;
    }

    @Override
    public void onClick(View v) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // Ignore clicks when the fragment is detached or its activity is finishing
            return;
        }
        // The rising-volume row toggles its switch before the double-click check, so every click
        // on it counts.
        if (v == mAlarmIncreaseVolumeLayout) {
            mAlarmIncreaseVolumeSwitch.toggle();
        }

        // A click within 500 ms of the last accepted one is dropped, which keeps a double tap from
        // opening two dialogs or pickers.
        if (System.currentTimeMillis() - mLastClick < DOUBLE_CLICK_THRESHOLD) {
            return;
        }

        mLastClick = System.currentTimeMillis();

        // Rows do nothing until the alarm has loaded, because the dialogs and the picker read
        // mAlarm.
        if (mIsInitThreadFinished) {
            if (showSmartAlarm() && (v == mSmartAlarmLayout)) {
                mSmartAlarmCheckBox.toggle();
                updateSmartAlarmWidget();
            } else if (v == mAlarmTypeLayout) {
                showDialog(TAG_DLG_ALARM_TYPE);
            } else if (v == mSnoozeTimeLayout) {
                showDialog(TAG_DLG_SNOOZE_TIME);
            } else if (v == mAlarmSoundLayout) {
                final Intent ringToneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                // Set the initial (current) sound of the picker, so that what's currently
                // selected is highlighted.
                ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlarm.alert);
                // Allow user to pick 'Default'
                ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALARM);
                ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        getString(R.string.alarm_style_edit_lbl_style_audio));
                ringToneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                // The result comes back to onActivityResult with RINGTONE_REQUEST_CODE.
                startActivityForResult(ringToneIntent, RINGTONE_REQUEST_CODE);
            } else if (v == mSideKeyBehaviourLayout) {
                showDialog(TAG_DLG_SIDE_KEY_BEHAVIOUR);
            } else if (v == mAutoSilentLayout) {
                showDialog(TAG_DLG_AUTO_SILENT_TIME);
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Reads the id, host flag and optional alarm set by newInstance; without arguments mId
        // stays -1 and the alarm is built as new.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mId = arguments.getInt(ALARM_ID);
            mStartedByWrapper = arguments.getBoolean(STARTED_BY_WRAPPER);
            mAlarm = arguments.getParcelable(ALARM_KEY);
        }

        // Needs an attached activity; the playing flag is read once here and compared with the
        // dismissal flag at save time.
        mAlarmPlayingOnCreate = getActivity()
                .getSharedPreferences(AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(Alarms.PREF_ALARM_PLAYING, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the view, finds the rows and sets up the action bar before the alarm exists; the
        // alarm is filled in afterwards so the rows only need it when updated.
        mSetAlarmView =
                Alarms.getDeviceDefaultInflaterAppContext(container).inflate(R.layout.set_alarm, container, false);
        // A background resource of 0 means the theme has none, so the layout's own background is
        // kept.
        int backgroundResId = Alarms.getBackgroundDrawableResource(getActivity().getTheme());
        if (backgroundResId != 0) {
            mSetAlarmView.setBackgroundResource(backgroundResId);
        }
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        initWidgets();

        mIsInitThreadFinished = false;
        setupActionBar((AppCompatActivity) getActivity(), null);

        // A saved alarm replaces the one from the arguments, which keeps unsaved edits across
        // re-creation.
        if (savedInstanceState != null) {
            mAlarm = savedInstanceState.getParcelable(ALARM_KEY);
        }
        if (mAlarm == null) {
            mIsInitThreadFinished = false;
            // Posting delays initAlarm until after the current UI work, so the view is returned
            // first and the alarm loads later on the same thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    initAlarm();
                }

            });
        } else {
            updateWidgets(mAlarm);
            mIsInitThreadFinished = true;
        }

        return mSetAlarmView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done saves, sets the return text and closes; other items go to the activity unless the
        // fragment was started by the wrapper, and the method returns true in every case except a
        // forwarded item the activity does not handle.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.actionbar_done:
                saveAlarm();
                prepareSnackBarText();
                finish();
                break;
            default:
                if (!mStartedByWrapper) {
                    result = getActivity().onOptionsItemSelected(item);
                }
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the edited alarm so onCreateView can restore it without reloading.
        outState.putParcelable(ALARM_KEY, mAlarm);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSingleChoice(String tag, int which) {
        Resources resources = getResources();
        switch (tag) {
            // The dialog index goes through the values array to an enum ordinal; for example,
            // position 1 with values {0, 2, 1} selects the type with ordinal 2.
            case TAG_DLG_ALARM_TYPE: {
                int[] values = resources.getIntArray(R.array.setting_alarm_type_values);
                mAlarm.alertType = Alarm.AlertType.values()[values[which]];
                mAlarmTypeSummary.setText(getAlertType(mAlarm));
                // The full refresh also enables or disables the sound and rising-volume rows for
                // the new type.
                updateWidgets(mAlarm);
                break;
            }

            case TAG_DLG_SIDE_KEY_BEHAVIOUR: {
                String[] entries = resources.getStringArray(R.array.volume_button_setting_entries);
                mSideKeyBehaviourSummary.setText(entries[which]);
                // The chosen index is stored as is, matching how getSideKeyBehaviour reads it
                // back.
                mAlarm.keybehaviour = which;
                break;
            }

            case TAG_DLG_AUTO_SILENT_TIME: {
                String[] values = resources.getStringArray(R.array.snooze_duration_values);
                // Values are minutes as strings and are parsed to int before being stored.
                mAlarm.autosilenttime = Integer.parseInt(values[which]);
                mAutoSilentSummary.setText(getString(R.string.minutes, DateTimeUtils.getLocaleFormattedNumber(mAlarm.autosilenttime)));
                break;
            }

            default:
                // Any tag other than the three single-choice dialogs throws.
                throw new IllegalArgumentException("Unknown dialog tag: " + tag);
        }
    }

    @Override
    public void onPositiveButtonClick(String tag) {
    }

    @Override
    public void onNegativeButtonClick(String tag) {
    }

    @Override
    public void onSnoozeTimePicked(int snoozeTime) {
        // Called by SnoozeTimePicker; the picked minutes are stored and shown in the row summary.
        mAlarm.snoozetime = snoozeTime;
        mSnoozeTimeSummary.setText(getSnoozeTimeSummary(mAlarm.snoozetime));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Click handlers for the smart alarm and rising-volume indicators are set each time the
        // fragment starts.
        bindWidgetsActions();

        // Keeps mId in step with the alarm that is shown, for example one restored from saved
        // state or passed in the arguments.
        if (mAlarm != null) {
            mId = mAlarm.id;
        }

        setKeyboardEnabled(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        setKeyboardEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The smart alarm row gets a click handler only when it is shown.
        if (showSmartAlarm()) {
            mSmartAlarmLayout.setOnClickListener(this);
        }
        mAlarmTypeLayout.setOnClickListener(this);
        mAlarmIncreaseVolumeLayout.setOnClickListener(this);
        mSnoozeTimeLayout.setOnClickListener(this);
        mAlarmSoundLayout.setOnClickListener(this);
        mSideKeyBehaviourLayout.setOnClickListener(this);
        mAutoSilentLayout.setOnClickListener(this);
    }

    /**
     * Replaces the action bar with a custom Cancel/Done view; both close the screen, only Done
     * saves, and both do nothing until the alarm has loaded.
     */
    public void setupActionBar(AppCompatActivity activity, Menu menu) {
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            if (menu != null) {
                menu.clear();
            }
            LayoutInflater inflater = (LayoutInflater) actionBar.getThemedContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View.OnClickListener itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mIsInitThreadFinished) {
                        if (R.id.actionbar_done == v.getId()) {
                            saveAlarm();
                            prepareSnackBarText();
                        }
                        finish();
                    }
                }
            };

            // The layout is inflated with no parent, and the custom-only display option hides the
            // standard title and home views.
            View customActionBarLayout = Objects.requireNonNull(inflater).inflate(R.layout.actionbar_edit_alarm, null);
            customActionBarLayout.findViewById(R.id.actionbar_cancel).setOnClickListener(
                    itemClickListener);
            customActionBarLayout.findViewById(R.id.actionbar_done).setOnClickListener(
                    itemClickListener);
            actionBar.setCustomView(customActionBarLayout);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Does nothing unless the fragment is attached; an existing hidden dialog with the tag is
     * shown again, while a missing or visible one is built anew from mAlarm, and an unknown tag
     * shows nothing.
     */
    protected void showDialog(String tag) {
        if (isFragmentStateValid()) {
            DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (dialog == null || dialog.isVisible()) {
                switch (tag) {
                    case TAG_DLG_ALARM_TYPE: {
                        dialog = createAlarmTypeDialog();
                        break;
                    }
                    case TAG_DLG_SNOOZE_TIME: {
                        dialog = createSnoozeTimeDialog();
                        break;
                    }
                    case TAG_DLG_SIDE_KEY_BEHAVIOUR: {
                        dialog = createSideKeyBehaviourDialog();
                        break;
                    }
                    case TAG_DLG_AUTO_SILENT_TIME: {
                        dialog = createAutoSilentTimeDialog();
                        break;
                    }
                    default:
                        return;
                }
            } else {
                dialog.show(getChildFragmentManager(), tag);
                return;
            }
            dialog.show(getChildFragmentManager(), tag);
        }
    }
}
