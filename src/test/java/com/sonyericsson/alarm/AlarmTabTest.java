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
import android.widget.NumberPicker;
import android.support.v7.widget.RecyclerView;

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

    private void start(Intent intent) {
        mController = intent == null
                ? Robolectric.buildActivity(Organizer.class)
                : Robolectric.buildActivity(Organizer.class, intent);
        mOrganizer = mController.setup().get();
    }


    private RecyclerView list() {
        return (RecyclerView) mOrganizer.findViewById(R.id.alarms_list);
    }

    private Alarm addAlarm(int hour, int minutes) {
        Alarm alarm = new Alarm();
        alarm.hour = hour;
        alarm.minutes = minutes;
        return Alarms.addAlarm(mContext, alarm);
    }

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
        Alarm alarm = Alarms.getAlarm(mContext, 1);
        assertEquals(7, alarm.hour);
        assertEquals(30, alarm.minutes);
        assertTrue(alarm.enabled);
    }

    @Test
    public void switchingAnAlarmOffCancelsIt() {
        Alarm alarm = addAlarm(7, 30);
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        layOut();
        list().getChildAt(0).findViewById(R.id.clock_onoff).performClick();
        assertFalse(Alarms.getAlarm(mContext, alarm.id).enabled);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        assertEquals(null, am.getNextAlarmClock());
    }

    @Test
    public void listIsFullAtTheMaximum() {
        for (int i = 0; i < Alarms.MAX_NUMBER_OF_ALARMS; i++) {
            addAlarm(i % 24, i);
        }
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == Alarms.MAX_NUMBER_OF_ALARMS);
        mOrganizer.findViewById(R.id.smart_fab).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
    }

    @Test
    public void tappingAnAlarmAndTheEditIntentOpenItsSettings() {
        addAlarm(6, 0);
        Alarm second = addAlarm(8, 15);
        start(null);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 2);
        layOut();
        list().getChildAt(1).performClick();
        Intent opened = shadowOf(mOrganizer).getNextStartedActivity();
        assertEquals("SetAlarmFragment",
                opened.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG));
        assertEquals(second.id, opened.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, -1));

        // the upcoming notification's intent
        mController.pause().newIntent(new Intent(Alarms.EDIT_ALARM_ACTION)
                .setType("vnd.android.cursor.item/alarms").putExtra("_id", second.id)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        opened = shadowOf(mOrganizer).getNextStartedActivity();
        assertEquals(second.id, opened.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, -1));
    }

    @Test
    public void snoozeLengthEditedAndDoneIsStored() {
        Alarm alarm = addAlarm(7, 30);
        ActivityController<FragmentWrapperActivity> wrapper = Robolectric.buildActivity(
                FragmentWrapperActivity.class, new Intent(mContext, FragmentWrapperActivity.class)
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, "SetAlarmFragment")
                        .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, alarm.id)
                        .putExtra("alarm", alarm)).setup();
        FragmentWrapperActivity activity = wrapper.get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.alarm_set_alarm_snooze_time_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SetAlarm setAlarm = (SetAlarm) activity.getSupportFragmentManager()
                .findFragmentByTag("SetAlarmFragment");
        AlertDialog picker = (AlertDialog) ((DialogFragment) setAlarm.getChildFragmentManager()
                .findFragmentByTag("SnoozeDialog")).getDialog();
        ((NumberPicker) picker.findViewById(R.id.snooze_picker)).setValue(15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
        list().getChildAt(0).performLongClick();
        layOut();
        list().getChildAt(2).performClick();
        mOrganizer.findViewById(R.id.menuDeleteClocks).performClick();
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 1);
        assertEquals(kept.id, Alarms.getAlarm(mContext, kept.id).id);
        assertEquals(-1, Alarms.getAlarm(mContext, kept.id + 1).id);
    }
}
