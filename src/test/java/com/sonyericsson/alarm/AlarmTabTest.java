/*
 * Robolectric tests of the alarm tab in Organizer and of the SetAlarmFragment screen opened from
 * it. Most tests store alarms through Alarms, start the activity, wait until the RecyclerView's
 * adapter holds them, and lay the list out so that its rows exist as children. They then click a
 * row or one of its parts and check the stored alarm or the AlarmManager state.
 * AlarmsTest.scheduledAlert is shared to find the scheduled ring. Each test builds its own
 * activity, and tearDown closes it through TestHost.
 */
package com.sonyericsson.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.sonyericsson.extras.liveware.aef.registration.RegistrationProvider;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;


@RunWith(RobolectricTestRunner.class)
public class AlarmTabTest {

    private Context mContext;
    private Organizer mOrganizer;
    private ActivityController<Organizer> mController;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestHost.bindTimerService();
    }

    /**
     * A null intent builds the plain launch; setup() takes the activity through create, start and
     * resume.
     */
    private void start(Intent intent) {
        mController = intent == null
                ? Robolectric.buildActivity(Organizer.class)
                : Robolectric.buildActivity(Organizer.class, intent);
        mOrganizer = mController.setup().get();
    }


    /**
     * Looked up on every call so it always reads the current activity's list.
     */
    private RecyclerView list() {
        return (RecyclerView) mOrganizer.findViewById(R.id.alarms_list);
    }

    /**
     * Alarms.addAlarm returns the stored alarm; tests later use its id to read the alarm back.
     */
    private Alarm addAlarm(int hour, int minutes) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        return Alarms.addAlarm(mContext, alarm);
    }

    /**
     * getChildAt returns rows only after a layout pass, so this runs after the adapter is filled
     * and again after the rows change.
     */
    private void layOut() {
        TestHost.layOut(list());
    }

    @After
    public void tearDown() {
        TestHost.close(mController);
    }

    @Test
    public void fabAddsAnAlarmThatTheListShows() {
        start(null);
        mOrganizer.findViewById(R.id.smart_fab).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        // Reads id 1, relying on the first alarm in the fresh store getting that id.
        Alarm alarm = Alarms.getAlarm(mContext, 1);
        assertEquals(7, alarm.hour);
        assertEquals(30, alarm.minutes);
        assertTrue(alarm.enabled);
        // the usage-data service hears of it, with the number of alarms
        assertTrue(ShadowLog.getLogsForTag("Idd").get(0).msg
                .contains("\"number_of_alarms\":\"1\""));
    }

    /** Taps a line of the first row, which opens its dialog. */
    private void editFirstRow(int line) {
        // The wait comes first because the adapter fills asynchronously after start.
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        layOut();
        list().getChildAt(0).findViewById(line).performClick();
    }

    @Test
    public void timeChangedOnARowReschedulesTheAlarm() {
        Alarm alarm = addAlarm(7, 30);
        start(null);
        editFirstRow(R.id.timeDisplay);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Alarm stored = Alarms.getAlarm(mContext, alarm.id);
        assertEquals(9, stored.hour);
        assertEquals(45, stored.minutes);
        // The scheduled alert time matching calculateAlarm shows that the new time reached
        // AlarmManager and not just the database.
        assertEquals(Alarms.calculateAlarm(stored), AlarmsTest.scheduledAlert().triggerAtTime);
    }

    @Test
    public void daysSetOnARowChooseTheDayTheAlarmRingsOn() {
        Calendar now = Calendar.getInstance();
        // The alarm is set at the current minute, so its next ring depends only on the day chosen
        // below.
        Alarm alarm = addAlarm(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        start(null);
        editFirstRow(R.id.daysOfWeek);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        now.add(Calendar.DAY_OF_YEAR, 3);
        // the list starts on Monday
        int day = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        days.getListView().performItemClick(null, day, day);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The coded days hold only the chosen bit. For example, a Thursday gives day 3 and a mask
        // of 8.
        assertEquals(1 << day, Alarms.getAlarm(mContext, alarm.id).daysOfWeek.getCoded());

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(AlarmsTest.scheduledAlert().triggerAtTime);
        // The next ring falls three days ahead, on the only chosen day.
        assertEquals(now.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        // Firing the alarm through the receiver leaves a repeating alarm enabled.
        new AlarmReceiver().onReceive(mContext,
                shadowOf(AlarmsTest.scheduledAlert().operation).getSavedIntent());
        assertTrue(Alarms.getAlarm(mContext, alarm.id).enabled);
    }

    @Test
    public void labelSetOnARowShowsWhenTheAlarmRings() {
        Alarm alarm = addAlarm(7, 30);
        start(null);
        editFirstRow(R.id.label);
        // The label dialog's custom frame holds the EditText as its first child.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom))
                .getChildAt(0)).setText("Gym");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The full-screen alert is given the stored alarm, so its title shows the label that was
        // saved.
        AlarmAlertFullScreen alert = Robolectric.buildActivity(AlarmAlertFullScreen.class,
                new Intent(mContext, AlarmAlertFullScreen.class).putExtra("intent.extra.alarm",
                        Alarms.getAlarm(mContext, alarm.id))).setup().get();
        assertEquals("Gym", ((TextView) alert.findViewById(android.support.design.R.id.alertTitle))
                .getText().toString());
    }

    @Test
    public void switchingAnAlarmOffCancelsIt() {
        Alarm alarm = addAlarm(7, 30);
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        layOut();
        // Switching off the only alarm must leave AlarmManager with no next alarm clock.
        list().getChildAt(0).findViewById(R.id.clock_onoff).performClick();
        assertFalse(Alarms.getAlarm(mContext, alarm.id).enabled);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, am.getNextAlarmClock());
    }

    @Test
    public void listIsFullAtTheMaximum() {
        // The hour is taken modulo 24 so that every alarm gets a valid hour.
        for (int i = 0; i < Alarms.MAX_NUMBER_OF_ALARMS; i++) {
            addAlarm(i % 24, i);
        }
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == Alarms.MAX_NUMBER_OF_ALARMS);
        mOrganizer.findViewById(R.id.smart_fab).performClick();
        // At the maximum the fab must not open a time picker.
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void tappingAnAlarmAndTheEditIntentOpenItsSettings() {
        addAlarm(6, 0);
        Alarm second = addAlarm(8, 15);
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 2);
        layOut();
        // Row 1 is expected to be the 8:15 alarm, whose id must reach the wrapper activity as its
        // fragment data.
        list().getChildAt(1).performClick();
        Intent opened = shadowOf(mOrganizer).getNextStartedActivity();
        assertEquals("SetAlarmFragment",
                opened.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG));
        assertEquals(second.id, opened.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, -1));

        // the upcoming notification's intent
        mController.pause().newIntent(new Intent(Alarms.EDIT_ALARM_ACTION)
                .setType("vnd.android.cursor.item/alarms").putExtra("_id", second.id)).resume();
        // The pause, new intent and resume deliver the edit action to the running activity as a
        // notification would; idle runs the work it posts, which must open the same alarm.
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(mOrganizer).getNextStartedActivity();
        assertEquals(second.id, opened.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, -1));
    }

    /** Opens an alarm's settings as a tap on its row does. */
    private FragmentWrapperActivity openSetAlarm(Alarm alarm) {
        // The alarm is passed both as its id and as the parcel, as a row tap does.
        FragmentWrapperActivity activity = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new Intent(mContext, FragmentWrapperActivity.class)
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, "SetAlarmFragment")
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, alarm.id)
                        .putExtra("alarm", alarm)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void touchOnTheSmartAlarmBoxShowsItsWindow() {
        // The property, the provider and the permission make the smart alarm option available
        // while the screen is set up. The property is cleared right after, as a system property
        // outlives the test.
        System.setProperty(RegistrationProvider.CAPABILITIES_PROPERTY, "1");
        Robolectric.setupContentProvider(RegistrationProvider.class,
                "com.sonyericsson.extras.liveware.aef.registration");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "com.sonyericsson.extras.liveware.aef.EXTENSION_PERMISSION");
        FragmentWrapperActivity activity = openSetAlarm(addAlarm(7, 30));
        System.clearProperty(RegistrationProvider.CAPABILITIES_PROPERTY);
        View box = activity.findViewById(R.id.checkbox_smartalarm);
        int[] at = new int[2];
        box.getLocationInWindow(at);
        // The centre of the box in window coordinates. A down and an up at that point go through
        // the decor view, so the real touch handling runs instead of performClick.
        float x = at[0] + box.getWidth() / 2f;
        float y = at[1] + box.getHeight() / 2f;
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) box).isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_set_alarm_smartalarm_layout)
                .findViewById(R.id.summary).getVisibility());
    }

    @Test
    public void setAlarmClosedBeforeItsAlarmLoadsLeavesQuietly() {
        // The activity is only created and started, then destroyed before the alarm load can
        // finish; the test passes if the idle that follows throws nothing.
        ActivityController<FragmentWrapperActivity> opened = Robolectric.buildActivity(
                FragmentWrapperActivity.class, new Intent(mContext, FragmentWrapperActivity.class)
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, "SetAlarmFragment")
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, addAlarm(7, 30).id))
                .create().start();
        opened.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void snoozeLengthEditedAndDoneIsStored() {
        Alarm alarm = addAlarm(7, 30);
        FragmentWrapperActivity activity = openSetAlarm(alarm);
        // The snooze row opens a dialog fragment in SetAlarm's child fragment manager under the
        // tag "SnoozeDialog".
        activity.findViewById(R.id.alarm_set_alarm_snooze_time_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SetAlarm setAlarm = (SetAlarm) activity.getSupportFragmentManager()
                .findFragmentByTag("SetAlarmFragment");
        AlertDialog picker = (AlertDialog) ((DialogFragment) setAlarm.getChildFragmentManager()
                .findFragmentByTag("SnoozeDialog")).getDialog();
        ((NumberPicker) picker.findViewById(R.id.snooze_picker)).setValue(15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Done in the action bar's custom view saves the alarm, finishes the activity and returns
        // the saved text as the result.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done)
                .performClick();
        assertEquals(15, Alarms.getAlarm(mContext, alarm.id).snoozetime);
        assertTrue(activity.isFinishing());
        assertEquals(mContext.getString(R.string.alarm_saved_snackbar_text), shadowOf(activity)
                .getResultIntent().getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA_SAVED));
    }

    @Test
    public void deleteModeDeletesTheMarkedAlarms() {
        addAlarm(6, 0);
        Alarm kept = addAlarm(7, 0);
        addAlarm(8, 0);
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 3);
        layOut();
        // A long click enters delete mode and marks row 0; the second layout rebuilds the rows
        // before row 2 is marked as well.
        list().getChildAt(0).performLongClick();
        layOut();
        list().getChildAt(2).performClick();
        mOrganizer.findViewById(R.id.menuDeleteClocks).performClick();
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(kept.id, Alarms.getAlarm(mContext, kept.id).id);
        // kept.id + 1 is the 8:00 alarm; a missing alarm reads back with id -1.
        assertEquals(-1, Alarms.getAlarm(mContext, kept.id + 1).id);
    }
}
