/*
 * Tests of Alarms scheduling, of AlarmReceiver and AlarmKlaxon, and of the boot receiver, run
 * against Robolectric's shadow AlarmManager. Alarms are added relative to the current time, and
 * scheduledAlert finds the ringing alert among everything scheduled. Firing is simulated by
 * passing the saved intent of a scheduled PendingIntent to AlarmReceiver.onReceive, as
 * AlarmManager would. Services are driven through ServiceController, and posted work runs by
 * idling the main looper.
 */
package com.sonyericsson.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import android.app.NotificationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private Application mContext;
    /**
     * Shadow used to list and cancel the scheduled alarms.
     */
    private ShadowAlarmManager mAlarmManager;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mAlarmManager = shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    }

    /** An alarm at the time the given minutes from now, repeating on the given days. */
    private Alarm addAlarm(int minutesFromNow, int days) {
        // Only the hour and minute of now plus the offset are kept. The days argument is the coded
        // bit mask, in which bit 0 is Monday.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutesFromNow);
        Alarm alarm = new Alarm();
        alarm.hour = at.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = at.get(Calendar.MINUTE);
        alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
        return Alarms.addAlarm(mContext, alarm);
    }

    /** An alarm an hour from now, not repeating. */
    private Alarm addAlarmInAnHour() {
        return addAlarm(60, 0);
    }

    /** @return the scheduled alert of the next alarm; the upcoming notifications are left out. */
    static ShadowAlarmManager.ScheduledAlarm scheduledAlert() {
        // Returns the first entry whose intent carries ALARM_ALERT_ACTION, or null when none is
        // scheduled; bootSetsTheNextAlarmAgain relies on that null.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf((AlarmManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (Alarms.ALARM_ALERT_ACTION.equals(
                    shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                return scheduled;
            }
        }
        return null;
    }

    @Test
    public void addedAlarmIsStoredAndScheduled() {
        Alarm alarm = addAlarmInAnHour();
        assertTrue(alarm.id > 0);
        assertEquals(alarm.hour, Alarms.getAlarm(mContext, alarm.id).hour);
        assertEquals(Alarms.calculateAlarm(alarm), scheduledAlert().triggerAtTime);
    }

    @Test
    public void firedAlarmRingsAndSnoozeSchedulesItAgain() {
        Alarm alarm = addAlarmInAnHour();
        // The scheduled PendingIntent's saved intent is handed to the receiver, as AlarmManager
        // would deliver it.
        new AlarmReceiver().onReceive(mContext,
                shadowOf(scheduledAlert().operation).getSavedIntent());
        Intent klaxon = shadowOf(mContext).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
        // a one-shot alarm is switched off once it rings
        assertFalse(Alarms.getAlarm(mContext, alarm.id).enabled);

        // The alarm carried by the klaxon intent opens the full-screen alert, as on a real ring.
        Alarm ringing = klaxon.getParcelableExtra("intent.extra.alarm");
        AlarmAlertFullScreen alert = Robolectric.buildActivity(AlarmAlertFullScreen.class,
                new Intent(mContext, AlarmAlertFullScreen.class)
                        .putExtra("intent.extra.alarm", ringing)).setup().get();
        long before = System.currentTimeMillis();
        alert.findViewById(com.sonyericsson.organizer.R.id.snooze).performClick();
        assertTrue(alert.isFinishing());
        long snoozeEnd = scheduledAlert().triggerAtTime;
        // The snooze must end at least snoozetime minutes after the click, with one second of
        // slack. With 10 minutes, for example, that is before + 600000 - 1000.
        assertTrue(snoozeEnd >= before + alarm.snoozetime * 60000L - 1000);
        assertEquals(Alarm.Status.SNOOZED, Alarms.getAlarm(mContext, alarm.id).status);
    }

    @Test
    public void klaxonRingsInTheForegroundAndIsSilencedAfterItsTime() {
        Alarm alarm = addAlarmInAnHour();
        // The change is made only on this object, which reaches the service through the extra.
        alarm.autosilenttime = 5;
        AlarmKlaxon klaxon = Robolectric.buildService(AlarmKlaxon.class,
                new Intent(mContext, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm))
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(klaxon).getLastForegroundNotification());
        assertTrue(mContext.getSharedPreferences("AlarmClockFragment", 0)
                .getBoolean(Alarms.PREF_ALARM_PLAYING, false));

        // Advancing the looper five minutes runs the silencing that autosilenttime set up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(klaxon).isStoppedBySelf());
        // The last broadcast is expected to be "alarm_killed"; passing it to the receiver posts a
        // notification under the alarm's id.
        Intent killed = shadowOf(mContext).getBroadcastIntents().get(
                shadowOf(mContext).getBroadcastIntents().size() - 1);
        assertEquals("alarm_killed", killed.getAction());
        new AlarmReceiver().onReceive(mContext, killed);
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(alarm.id));
    }

    @Test
    public void notificationDismissStopsTheRingingAlarmAndGivesTheVolumeBack() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The stream is at 3 before the alarm's volume of 6 is applied, so getting 3 back shows
        // the volume was restored.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        Alarm alarm = addAlarmInAnHour();
        alarm.volume = 6;
        ServiceController<AlarmKlaxon> klaxon = Robolectric.buildService(AlarmKlaxon.class,
                new Intent(mContext, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm))
                .create().startCommand(0, 1);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        mContext.sendBroadcast(new Intent("com.sonyericsson.alarm.ALARM_DISMISS"));
        // Idling delivers the dismiss broadcast, after which the service must have been stopped
        // and the dismissal recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(mContext).getNextStoppedService();
        assertNotNull(stopped);
        assertTrue(mContext.getSharedPreferences("AlarmClockFragment", 0)
                .getBoolean("recently_dismissed", false));
        klaxon.destroy();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void repeatingAlarmGoesToItsNextDay() {
        Calendar now = Calendar.getInstance();
        // Same mapping as in AlarmTabTest, Monday = 0. On a Saturday, for example, (7 + 5) % 7 =
        // 5, and the chosen day is (5 + 2) % 7 = 0, Monday.
        int today = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // repeats only on the day after tomorrow, at the current minute
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(1 << ((today + 2) % 7));
        // The current minute counts as passed, so the repeating alarm lands on the chosen day two
        // days ahead.
        Calendar next = Alarms.calculateAlarm(now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), days);
        Calendar expected = (Calendar) now.clone();
        expected.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        // a one-shot alarm at the current minute goes to tomorrow
        Calendar oneShot = Alarms.calculateAlarm(now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), new Alarm.DaysOfWeek(0));
        // The one-shot expectation is one day back from the repeating one, which is tomorrow.
        expected.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), oneShot.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void firedRepeatingAlarmStaysOnAndExpiredOneShotIsSwitchedOff() {
        // 0x7f sets all seven day bits, so the alarm repeats every day.
        Alarm repeating = addAlarm(60, 0x7f);
        // the added alarm, saved again, stays repeating
        Alarms.setAlarm(mContext, repeating, false);
        // A repeating alarm keeps a stored time of 0.
        assertEquals(0, Alarms.getAlarm(mContext, repeating.id).time);
        new AlarmReceiver().onReceive(mContext,
                shadowOf(scheduledAlert().operation).getSavedIntent());
        assertTrue(Alarms.getAlarm(mContext, repeating.id).enabled);

        Alarm expired = addAlarmInAnHour();
        // as after a night with the phone off: the one-shot time has passed
        ContentValues values = new ContentValues();
        // The past time is written straight through the content resolver, bypassing Alarms, so
        // that only disableExpiredAlarms acts on it.
        values.put("alarmtime", System.currentTimeMillis() - 60000);
        mContext.getContentResolver().update(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, expired.id), values, null, null);
        Alarms.disableExpiredAlarms(mContext);
        assertFalse(Alarms.getAlarm(mContext, expired.id).enabled);
    }

    @Test
    public void bootSetsTheNextAlarmAgain() {
        Alarm alarm = addAlarmInAnHour();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Every entry is cancelled, including upcoming-alarm notices, so only the boot receiver
        // can schedule the alert again.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : mAlarmManager.getScheduledAlarms()) {
            am.cancel(scheduled.operation);
        }
        assertNull(scheduledAlert());
        new AlarmInitReceiver().onReceive(mContext, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Alarms.calculateAlarm(alarm), scheduledAlert().triggerAtTime);
    }

    @Test
    public void upcomingAlarmIsNotifiedAndDismissedNow() throws Exception {
        Alarm alarm = addAlarm(20, 0x7f);
        new AlarmReceiver().onReceive(mContext,
                new Intent("com.sonyericsson.alarm.ALARM_UPCOMING_ALERT").putExtra("_id", alarm.id));
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The notification appears asynchronously, so the loop polls up to 100 times, 30 ms apart,
        // idling the main looper each time.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(
                AlarmReceiver.UPCOMING_ALARM_GROUP_KEY, alarm.id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        android.app.Notification upcoming = shadowOf(nm).getNotification(
                AlarmReceiver.UPCOMING_ALARM_GROUP_KEY, alarm.id);
        assertNotNull(upcoming);

        // "dismiss now": the alarm skips this time and is set again for the next day
        new AlarmReceiver().onReceive(mContext,
                shadowOf(upcoming.actions[0].actionIntent).getSavedIntent());
        // The notification's first action is the "dismiss now" intent.
        assertEquals(Alarm.Status.DISMISSED, Alarms.getAlarm(mContext, alarm.id).status);
        Calendar tomorrow = Calendar.getInstance();
        // The 20 minutes are added before the day, so the expected day already accounts for an
        // alarm that falls past midnight.
        tomorrow.add(Calendar.MINUTE, 20);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR),
                dayOf(Alarms.calculateAlarm(Alarms.getAlarm(mContext, alarm.id))));
    }

    /**
     * Day of the year of an epoch time in the default time zone.
     */
    private static int dayOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.DAY_OF_YEAR);
    }
}
