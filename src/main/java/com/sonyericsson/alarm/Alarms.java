package com.sonyericsson.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.sonyericsson.alarm.Alarm.DaysOfWeek;
import com.sonyericsson.alarm.Alarm.Status;
import com.sonyericsson.alarm.utils.VibeUtils;
import com.sonyericsson.analytics.IddReporter;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.NotificationHelper;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;
import com.velnenor.coversupport.CoverModeHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The Alarms provider supplies info about Alarm Clock settings.
 */
public class Alarms {

    /**
     * Int to indicate that no alarm id is specified.
     */
    public static final int MISSING_ALARM_ID = -1;

    /**
     * Limit on max alarms.
     */
    public static final int MAX_NUMBER_OF_ALARMS = 20;

    /**
     * Prefix of the alarm actions.
     */
    private static final String PACKAGE = "com.sonyericsson.alarm";

    /**
     * Delay when notification is posted.
     */
    public static final long ALARM_NOTIFICATION_POST_DELAY = 500L;

    /**
     * Alarm action for the {@link AlarmReceiver} BroadcastReceiver.
     */
    public static final String ALARM_ALERT_ACTION = PACKAGE + ".ALARM_ALERT";

    /**
     * Alarm action for the {@link AlarmReceiver} BroadcastReceiver.
     */
    public static final String ALARM_DISMISS_ACTION =
            PACKAGE + ".ALARM_DISMISS";

    /**
     * Alarm action for when an alarm is done.
     */
    public static final String ALARM_DONE_ACTION = PACKAGE + ".ALARM_DONE";

    /**
     * Used for upcoming notifications.
     */
    public static final String ALARM_UPCOMING_ALERT_ACTION =
            PACKAGE + ".ALARM_UPCOMING_ALERT";

    /**
     * Action used to dismiss upcoming alarm notifications.
     */
    public static final String ALARM_UPCOMING_DISMISS_ACTION =
            PACKAGE + ".ALARM_DISMISS_UPCOMING";

    /**
     * Action for cancelling a snooze from the snoozed notification.
     */
    public static final String CANCEL_SNOOZE = PACKAGE + ".cancel.snooze";

    /**
     * Local broadcast action sent when the snooze state changes.
     */
    public static final String CANCEL_SNOOZE_NOTIFY = PACKAGE
            + ".cancel.snooze.notify";

    /**
     * Alarm action for when the a new next alert time is set.
     */
    public static final String NEXT_ALARM_TIME_SET =
            PACKAGE + ".NEXT_ALARM_TIME_SET";

    /**
     * Alarm action for resetting a dismissed repeating alarm.
     */
    public static final String ALARM_RESET_ACTION =
            PACKAGE + ".ALARM_RESET";

    /**
     * Alert value stored for a silent alarm.
     */
    public static final String ALARM_ALERT_SILENT = "silent";

    /**
     * Extra that contains the corresponding alarm.
     */
    public static final String ALARM_INTENT_EXTRA = "intent.extra.alarm";

    /**
     * Extra in the ALARM_ALERT_ACTION intent that contains the raw data of the
     * corresponding alarm.
     */
    public static final String ALARM_RAW_DATA = "intent.extra.alarm_raw";

    /**
     * Key used when the alarm is killed after a timeout.
     */
    public static final String ALARM_KILLED_TIMEOUT = "alarm_killed_timeout";

    /**
     * Key used when the alarm play is killed.
     */
    public static final String ALARM_KILLED = "alarm_killed";

    /**
     * Name of the alarm id column used in Uris for the alarm Content
     * Provider
     */
    public static final String ALARM_ID_COLUMN_NAME = "_id";

    /**
     * 24 hour time format.
     * 'm' identifies minute of hour, 'k' identifies hour of day (1-24).
     */
    public static final String M24 = "kk:mm";

    /**
     * 12 hour time format.
     * 'm' identifies minute of hour, 'a' identifies am/pm designation, 'h'
     * identifies hour alone (1-12).
     */
    public static final String M12 = "h:mm aa";

    /**
     * 12 hour time format, without the am/pm designation.
     * 'm' identifies minute of hour,  'h' identifies hour alone (1-12).
     */
    static final String M12_MIN = "h:mm";

    /**
     * Preference key.
     */
    public static final String PREF_SNOOZE_ID = "snooze_id";

    /**
     * Preference key.
     */
    public static final String PREF_SNOOZE_TIME = "snooze_time";

    /**
     * Preference key.
     */
    public static final String PREF_ALARM_PLAYING = "alarm_playing";

    /**
     * This is used to notify if alarm was recently dismissed.
     */
    public static final String PREF_RECENTLY_DISMISSED = "recently_dismissed";

    // Snooze since times: the alarm time of the snoozed alarm and the exact
    // time the snooze was made.
    public static final String PREF_SNOOZE_SINCE_TIME = "snooze_since_time";
    public static final String PREF_HIGH_PRECISION_SNOOZE_SINCE_TIME =
            "high_precision_snooze_since_time";

    /**
     * Upcoming notification timings and request codes.
     */
    private static final long MIN_10 = 600000L;
    private static final long ALERT_UPCOMING_IN_5_MIN = 5 * 60 * 1000L;
    private static final long ALERT_UPCOMING_IN_30_MIN = 30 * 60 * 1000L;
    /**
     * These codes are added to the alarm id to give per-alarm request codes; MIN_10 is ten minutes
     * in milliseconds.
     */
    private static final int REQUEST_CODE_UPCOMING_30 = 30000;
    private static final int REQUEST_CODE_UPCOMING_5 = 5000;

    public static final String EDIT_ALARM_ACTION = "com.velnenor.organizer.alarm.EDIT";

    /**
     * Alarm dismiss action.
     */
    public static final String DISMISS_ALARM =
            "android.intent.action.DISMISS_ALARM";

    /**
     * Alarm snooze action.
     */
    public static final String SNOOZE_ALARM =
            "android.intent.action.SNOOZE_ALARM";

    /**
     * Alarm dismiss full screen action.
     */
    public static final String DISMISS_FULLSCREEN_ALERT =
            "android.intent.action.DISMISS_FULLSCREEN_ALERT";

    /**
     * Clock, timer and stopwatch actions.
     */
    public static final String ADD_CLOCK =
            "com.android.deskclock.action.ADD_CLOCK";
    public static final String DELETE_CLOCK =
            "com.android.deskclock.action.DELETE_CLOCK";
    public static final String SHOW_TIMERS =
            "com.android.deskclock.action.SHOW_TIMERS";
    public static final String SYSTEM_SHOW_TIMERS =
            "android.intent.action.SHOW_TIMERS";
    public static final String START_TIMER =
            "com.android.deskclock.action.START_TIMER";
    public static final String STOP_TIMER =
            "com.android.deskclock.action.STOP_TIMER";
    public static final String SHOW_CLOCK =
            "com.android.deskclock.action.SHOW_CLOCK";
    public static final String DELETE_TIMER =
            "com.android.deskclock.action.DELETE_TIMER";
    public static final String RESET_TIMER =
            "com.android.deskclock.action.RESET_TIMER";
    public static final String START_STOPWATCH =
            "com.android.deskclock.action.START_STOPWATCH";
    public static final String LAP_STOPWATCH =
            "com.android.deskclock.action.LAP_STOPWATCH";
    public static final String RESET_STOPWATCH =
            "com.android.deskclock.action.RESET_STOPWATCH";
    public static final String PAUSE_STOPWATCH =
            "com.android.deskclock.action.PAUSE_STOPWATCH";
    public static final String STOP_STOPWATCH =
            "com.android.deskclock.action.STOP_STOPWATCH";
    public static final String SHOW_STOPWATCH =
            "com.android.deskclock.action.SHOW_STOPWATCH";

    /**
     * Extract hour, minute time from alarm.
     *
     * @param alarm The alarm.
     * @return The next alarm time in milliseconds.
     */
    public static long calculateAlarm(final Alarm alarm) {
        return calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek, alarm.status).
                getTimeInMillis();
    }

    /**
     * Gives calendar time of calculated alarms.
     * @param hour Alarm hour.
     * @param minutes Alarm minutes.
     * @param dow the dayOfWeek.
     * @return the cal representing next scheduled time.
     */
    public static Calendar calculateAlarm(final int hour,
                                        final int minutes,
                                        final DaysOfWeek dow) {
        return calculateAlarm(hour, minutes, dow, Status.UNKNOWN);
    }

    /**
     * Calculates next alarm time, taking daysOfWeek and dismissed status into account.
     *
     * @param hour hour the hour it is currently or should be alarmed
     * @param minutes the minute it is currently or should be alarmed
     * @param dow days of the week to take into account
     * @param status control if alarm is dismissed or not
     * @return a calendar instance representing next scheduled time
     */
    public static Calendar calculateAlarm(final int hour,
                                        final int minutes,
                                        final DaysOfWeek dow,
                                        final Status status) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        final int nowHour = c.get(Calendar.HOUR_OF_DAY);
        final int nowMinute = c.get(Calendar.MINUTE);

        // An alarm whose hour and minute are at or before the current minute goes to tomorrow, and
        // so does any dismissed alarm. At 08:30, an 08:30 alarm lands tomorrow and an 08:31 alarm
        // lands today. The day is added before the time fields are set, so the date carries over
        // month and year ends.
        if (       (hour < nowHour
                || hour == nowHour && minutes <= nowMinute)
                || status == Alarm.Status.DISMISSED) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // The days of week may push the date further. A result of zero or less leaves the date as
        // computed above.
        int addDays = dow.getNextAlarm(c);
        if (addDays > 0) {
            // Adding to DAY_OF_WEEK moves the date by whole days and carries into month and year,
            // the same as DAY_OF_YEAR.
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c;
    }

    /**
     * Calculates the next alarm to schedule, the snoozed alarm included.
     * Expired non repeating alarms are disabled on the way.
     *
     * @param context The context.
     *
     * @return The next alarm to schedule, or null if there is none.
     */
    public static Alarm calculateNextAlert(final Context context) {
        Alarm alarm = null;
        // Long.MAX_VALUE lets the first candidate always win.
        long minTime = Long.MAX_VALUE;
        long nowTime = System.currentTimeMillis();
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);

        // Check the snoozed alarm.
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID);
        // A stored snooze takes part first. Its calculated time is the stored snooze time, or -1
        // when that preference is missing. getAlarm never returns null; a missing row comes back
        // as an empty Alarm.
        if (snoozeId != MISSING_ALARM_ID) {
            final long time = prefs.getLong(PREF_SNOOZE_TIME, -1);
            alarm = Alarms.getAlarm(context, snoozeId);
            if (alarm != null) {
                alarm.calculatedTime = time;
                minTime = alarm.calculatedTime;
                alarm.status = Alarm.Status.SNOOZED;
            }
        }

        // Find the earliest enabled, dismissed or snoozed alarm.
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = getEnabledAlarmsCursor(resolver);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    final Alarm a = new Alarm(cursor);
                    // A value of -1 means no creation user is stored, so the current user is
                    // filled in.
                    if (a.creationUserId == -1) {
                        a.creationUserId = AlarmUtil.getCurrentUserID(context);
                    }
                    // A stored time of 0 marks a repeating alarm, whose next occurrence is
                    // computed here. Any other value is the absolute time of a non-repeating
                    // alarm.
                    if (a.time == 0) {
                        a.updateCalculatedTime();
                    } else if (a.time < nowTime) {
                        Log.v("Disabling expired alarm set for "
                                + Log.formatTime(a.time));

                        // Expire the alarm.
                        enableAlarmInternal(context, a, false);
                        continue;
                    } else {
                        // An alarm that is not expired
                        a.calculatedTime = a.time;
                    }
                    // Strict less-than keeps the earlier candidate on ties, including the snoozed
                    // alarm from preferences. Non-repeating rows marked SNOOZED are skipped, since
                    // their snooze time comes from preferences. Repeating rows (time 0) compete
                    // with their next occurrence even when snoozed.
                    if (a.calculatedTime < minTime
                            && (a.status != Alarm.Status.SNOOZED || a.time == 0)) {
                        // Normal alarm
                        minTime = a.calculatedTime;
                        alarm = a;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // The cursor also returns dismissed and snoozed rows. A disabled winner is kept only when
        // it is snoozed; otherwise the result is null and no alert is scheduled.
        if (alarm != null && !alarm.enabled // not currently enabled
                && alarm.status != Alarm.Status.SNOOZED) { // and not snoozed
            alarm = null;
        }
        return alarm;
    }

    /**
     * Cancels ongoing notification (if there is any) and all notification timers.
     *
     * @param context, The context.
     * @param alarmId The current alarm id.
     */
    public static void cancelUpcomingNotificationAndIntents(
            final Context context, final int alarmId) {
        cancelUpcomingNotificationIntents(context, alarmId);
        cancelUpcomingNotification(context, alarmId);
    }

    /**
     * Cancels the current upcoming notification (only the notification shown).
     *
     * @param context The context.
     * @param alarmId The id of the alarm to cancel.
     */
    public static void cancelUpcomingNotification(final Context context, final int alarmId) {
        final NotificationHelper nm = NotificationHelper.getInstance();
        nm.cancel(AlarmReceiver.UPCOMING_ALARM_GROUP_KEY, alarmId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Cancel group notification if no other upcoming notifications are present
            final Handler delay = new Handler(context.getMainLooper());
            // The group check runs 1000 ms later (twice ALARM_NOTIFICATION_POST_DELAY), after the
            // cancel above, on the main looper.
            delay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelGroupNotificationIfEmpty(nm);
                }
            }, ALARM_NOTIFICATION_POST_DELAY * 2);
        }
    }

    /**
     * Cancels the notification group if no other upcoming notifications are present.
     *
     * @param nm The notification helper.
     */
    private static void cancelGroupNotificationIfEmpty(final NotificationHelper nm) {
        int otherNotifications = 0;
        StatusBarNotification[] activeNotifications = new StatusBarNotification[0];
        // Below Android M the array stays empty, so the count stays 0 and nothing more is
        // cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activeNotifications = nm.getActiveNotifications();
        }
        for (StatusBarNotification sbn : activeNotifications) {
            if (AlarmReceiver.UPCOMING_ALARM_GROUP_KEY.equals(sbn.getTag())) {
                otherNotifications++;
            }
        }
        // A single remaining tagged entry is taken to be the group summary, which is then
        // removed under the same tag.
        if (otherNotifications == 1) {
            nm.cancel(AlarmReceiver.UPCOMING_ALARM_GROUP_KEY, AlarmReceiver.UPCOMING_ALARMS_GROUP_ID);
        }
    }

    /**
     * Cancels the current upcoming notification intents (only the intent).
     *
     * @param context The context.
     * @param id The id of the alarm to cancel.
     */
    private static void cancelUpcomingNotificationIntents(final Context context, final int id) {
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(getUpcomingPendingIntent(context, id,
                        REQUEST_CODE_UPCOMING_30));
        am.cancel(getUpcomingPendingIntent(context, id,
                        REQUEST_CODE_UPCOMING_5));
    }

    /**
     * Get upcoming alarm pending intent for 30 or 5 minutes before.
     *
     * @param context The context.
     * @param id The id of the alarm.
     * @param requestCode The request code base, added to the alarm id.
     * @return A pending intent with the requested alarm.
     */
    private static PendingIntent getUpcomingPendingIntent(
            final Context context, final int id, final int requestCode) {
        final Intent intent = new Intent(context, AlarmReceiver.class)
        .setAction(ALARM_UPCOMING_ALERT_ACTION).putExtra(ALARM_ID_COLUMN_NAME, id);
        // The request code is the alarm id plus 30000 or 5000, so alarm 7 gets 30007 and 5007.
        // Setting and cancelling must use the same code to reach the same pending intent.
        // FLAG_UPDATE_CURRENT refreshes the id extra on an existing one.
        return PendingIntent.getBroadcast(context, id + requestCode,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Add alarm to database.
     *
     * @param context The context.
     * @param alarm The alarm.
     * @return The new alarm.
     */
    public static Alarm addAlarm(final Context context, final Alarm alarm) {
        ContentValues values = createContentValues(context, alarm);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(Alarm.Columns.CONTENT_URI, values);

        if (uri != null) {
            alarm.id =  (int) ContentUris.parseId(uri);
            // The in-memory copy keeps the stored time: a one-time alarm's next time, and for a
            // repeating alarm what alarm.time held, so saving it again keeps it repeating.
            if (!alarm.daysOfWeek.isRepeatSet()) {
                alarm.time = calculateAlarm(alarm);
            }
            alarm.status = alarm.enabled ? Alarm.Status.ENABLED : Alarm.Status.DISABLED;

            if (alarm.enabled) {
                setUpcomingNotificationIntents(context, alarm);
            }
            // This must follow the insert, because the next alert is read back from the provider.
            setNextAlert(context);
        } else {
            Log.w("getContentResolver().insert() returns null");
        }
        return alarm;
    }

    /**
     * Update alarm in database.
     *
     * @param context The context.
     * @param alarm The alarm.
     */
    public static void updateAlarm(final Context context, final Alarm alarm) {
        ContentValues values = createContentValues(context, alarm);
        ContentResolver resolver = context.getContentResolver();

        resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, alarm.id),
                        values, null, null);
    }

    private static ContentValues createContentValues(final Context context, final Alarm alarm) {
        ContentValues values = new ContentValues();

        // Set the alarm time value if this alarm does not repeat. This will be
        // used later to disable expired alarms.
        if (!alarm.daysOfWeek.isRepeatSet()) {
            // Non-repeating alarms store an absolute next time, which later expires them. This
            // also changes the passed alarm. Repeating alarms keep alarm.time unchanged.
            alarm.time = calculateAlarm(alarm);

        }

        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("alarmtime", alarm.time);
        values.put("daysofweek", alarm.daysOfWeek.getCoded());
        // On devices without vibration support, vibration is stored as off whatever the alarm
        // says.
        values.put("vibrate",
                VibeUtils.isVibrationSupported(context) && alarm.vibrate);
        values.put("message", alarm.label);
        values.put("volume", alarm.volume);
        values.put("snoozetime", alarm.snoozetime);
        values.put("mute", alarm.mute ? 1 : 0);
        values.put("volumesetting", alarm.volumesetting ? 1 : 0);
        values.put("silentmode", alarm.silentmode ? 1 : 0);
        values.put("keybehaviour", alarm.keybehaviour);
        values.put("autosilenttime", alarm.autosilenttime);
        values.put("smartintervalminutes", alarm.smartIntervalMinutes);
        values.put("smartenabled", alarm.smartEnabled);
        values.put("deleteafteruse", alarm.deleteAfterUse);
        // Status and alert type are stored as enum ordinals, so reordering those enums changes the
        // meaning of stored rows.
        values.put("status", alarm.status.ordinal());
        values.put("alerttype", alarm.alertType.ordinal());
        values.put("increasingvolume", alarm.increasevolume);

        // A null alert Uri indicates a silent alarm.
        values.put("alert", alarm.alert != null
                        && alarm.alert.toString().length() != 0
                                ? alarm.alert.toString()
                                        : ALARM_ALERT_SILENT);
        return values;
    }

    /**
     * Removes an alarm from the alarm database. This will also
     * unregister the alarm and set the next alert.
     *
     * @param context The context.
     * @param id The alarm id.
     */
    public static void deleteAlarm(final Context context, final int id) {
        // Scheduled warnings, a matching snooze, the alert services and both notification kinds
        // are cleared before the row is deleted. This happens even when id is MISSING_ALARM_ID.
        cancelUpcomingNotificationAndIntents(context, id);
        disableSnoozeAlert(context, id);

        context.stopService(new Intent(context, AlarmAlert.class));
        context.stopService(new Intent(context, AlarmKlaxon.class));
        final NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Clear the ongoing alert notification (if any)
            nm.cancel(id);
        }
        NotificationHelper.getInstance().cancel(id);

        // Only a real id touches the provider and reschedules the next alert.
        if (id != MISSING_ALARM_ID) {
            ContentResolver resolver = context.getContentResolver();
            resolver.delete(ContentUris
                    .withAppendedId(Alarm.Columns.CONTENT_URI, id), null, null);
            setNextAlert(context);
        }
    }

    /**
     * Dismisses a ringing or snoozed alarm.
     *
     * @param context The context.
     * @param alarm The alarm to dismiss.
     */
    public static void dismissAlarm(final Context context, final Alarm alarm) {
        NotificationHelper.getInstance().cancel(alarm.id);
        context.sendBroadcast(new Intent(DISMISS_FULLSCREEN_ALERT));
        cancelUpcomingNotification(context, alarm.id);
        // The since time is cleared only when this alarm is the snoozed one or no snooze is
        // stored.
        clearSnoozeSincePreference(context, alarm.id);
        final Context applicationContext = context.getApplicationContext();
        applicationContext.stopService(new Intent(applicationContext, AlarmAlert.class));
        applicationContext.stopService(new Intent(applicationContext, AlarmKlaxon.class));
        // An alarm marked delete-after-use is removed here, before its status is updated below.
        if (alarm.deleteAfterUse) {
            deleteAlarm(context, alarm.id);
        }
        snoozeChangedBroadcastLocal(context);
        // Repeating alarms and disabled snoozed alarms leave the snoozed state here.
        updateAlarmStatusOnDismiss(context, alarm);
        context.getSharedPreferences(AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_RECENTLY_DISMISSED, true).apply();
    }

    /**
     * Dismisses an upcoming alarm before it rings.
     *
     * @param context The context.
     * @param alarm The alarm to dismiss.
     */
    public static void dismissUpcomingAlarm(final Context context, final Alarm alarm) {
        cancelUpcomingNotificationAndIntents(context, alarm.id);
        // DISMISSED is stored first. For a non-repeating alarm, enableAlarmInternal then
        // overwrites it with DISABLED. A repeating alarm keeps DISMISSED until its reset broadcast
        // arrives.
        alarm.status = Alarm.Status.DISMISSED;
        updateAlarm(context, alarm);
        if (!alarm.daysOfWeek.isRepeatSet()) {
            enableAlarmInternal(context, alarm, false);
        } else {
            // Repeating alarm: reset it when its dismissed occurrence has passed.
            setAlarmReset(context, alarm);
        }
        // The next alert is recalculated only after the row has changed.
        setNextAlert(context);
        snoozeChangedBroadcastLocal(context);
    }

    private static void clearSnoozePreference(final Context context,
            final SharedPreferences prefs) {
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID);
        if (snoozeId != MISSING_ALARM_ID) {
            // Stop existing snooze
            NotificationHelper.getInstance().cancel(snoozeId);
        }

        // The id and time are removed in one edit, so they disappear together.
        final SharedPreferences.Editor ed = prefs.edit();
        ed.remove(PREF_SNOOZE_ID);
        ed.remove(PREF_SNOOZE_TIME);
        ed.apply();
    }

    /**
     * Clear snooze since preference.
     *
     * @param context The context.
     * @param alarmId The alarm id.
     */
    public static void clearSnoozeSincePreference(final Context context,
            final int alarmId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID);
        if (alarmId == snoozeId || snoozeId == MISSING_ALARM_ID) {
            // Clear snooze time.
            final SharedPreferences.Editor ed = prefs.edit();
            ed.remove(PREF_SNOOZE_SINCE_TIME);
            ed.apply();
        }
    }

    /**
     * Disable the stored alarm snooze from preferences.
     *
     * @param context
     *            The context.
     * @param id
     *            The alarm id.
     */
    static void disableSnoozeAlert(final Context context, final int id) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID);
        // A snooze is cleared only by the alarm that owns it.
        if (snoozeId != MISSING_ALARM_ID && snoozeId == id) {
            clearSnoozePreference(context, prefs);
        }
    }

    /**
     * Cancels the scheduled alarm alert.
     *
     * @param context The context.
     */
    private static void disableAlert(final Context context) {
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(ALARM_ALERT_ACTION);
        final ComponentName cn = new ComponentName(context, AlarmReceiver.class);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_NO_CREATE yields null when no alert is pending. In that case nothing is cancelled
        // and no pending intent is created. The action, component and request code must stay equal
        // to those in enableAlert.
        final PendingIntent sender = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            am.cancel(sender);
        }
    }

    /**
     * Controls whether the boot receiver is enabled.
     *
     * @param ctx The context.
     * @param enable Whether the boot receiver should be enabled.
     */
    private static void enableListenBoot(final Context ctx, final boolean enable) {
        final PackageManager pm = ctx.getPackageManager();
        if (null == pm) {
            Log.d("getPackageManager() returns null");
            return;
        }
        final ComponentName cn = new ComponentName(ctx,
                AlarmInitReceiver.class);

        // The component state is written only when it differs. DONT_KILL_APP keeps the running
        // process alive.
        if (enable) {
            if (PackageManager.COMPONENT_ENABLED_STATE_ENABLED != pm
                    .getComponentEnabledSetting(cn)) {
                pm.setComponentEnabledSetting(cn,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
            }
        } else {
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != pm
                    .getComponentEnabledSetting(cn)) {
                pm.setComponentEnabledSetting(cn,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Stores the alarm in the ContentProvider and schedules its notifications
     * and the next alert.
     *
     * @param context The context.
     * @param a The alarm.
     * @param editedAlarmSettings Whether only alarm settings were edited.
     * @return The alarm.
     *
     */
    public static Alarm setAlarm(final Context context, final Alarm a,
            final boolean editedAlarmSettings) {
        // The row is written first, which also refreshes the time of non-repeating alarms. When
        // editedAlarmSettings is true, the calculated time, a matching snooze and the alarm's
        // notification are left alone.
        updateAlarm(context, a);
        if (!editedAlarmSettings) {
            a.updateCalculatedTime();
        }
        if (a.enabled) {
            if (!editedAlarmSettings && !a.daysOfWeek.isRepeatSet()) {
                // Rescheduling a non-repeating alarm drops its snooze.
                disableSnoozeAlert(context, a.id);
            }
            // Register upcoming for upcoming updates.
            setUpcomingNotificationIntents(context, a);
        } else {
            // Cancel upcoming notification intents.
            cancelUpcomingNotificationIntents(context, a.id);
        }
        if (!editedAlarmSettings) {
            // A snoozed alarm keeps its snoozed notification.
            if (a.status != Status.SNOOZED) {
                NotificationHelper.getInstance().cancel(a.id);
            }
        }
        setNextAlert(context);
        return a;
    }

    /**
     * Schedules a reset broadcast for the alarm at its calculated time.
     *
     * @param context The context.
     * @param alarm The alarm.
     */
    public static void setAlarmReset(final Context context,
            final Alarm alarm) {
        final AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, AlarmReceiver.class)
                .setAction(ALARM_RESET_ACTION)
                .putExtra(ALARM_ID_COLUMN_NAME, alarm.id);
        // Pending intents differ by action, so using the alarm id as request code does not replace
        // an upcoming or alert intent. The RTC type does not wake the device. The alarm's current
        // calculatedTime is used as is, without recomputing it.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, alarm.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmUtil.setExactToAlarmManager(
            am, AlarmManager.RTC, alarm.calculatedTime, pIntent);
    }

    /**
     * Schedules the next alert and tells that a new next alarm time is set.
     *
     * @param context The context.
     */
    public static void setNextAlert(final Context context) {
        setNextAlert(context, false);
    }

    /**
     * Schedules the next alert and tells that a new next alarm time is set.
     *
     * @param context The context.
     * @param showSnoozedNotification Whether to show the snoozed notification
     *                                if the next alarm is snoozed.
     */
    public static void setNextAlert(final Context context,
            final boolean showSnoozedNotification) {
        // Only the earliest alarm is scheduled, and the boot receiver is enabled only while one is
        // pending. NEXT_ALARM_TIME_SET is sent in both cases.
        final Alarm alarm = calculateNextAlert(context);
        if (alarm != null) {
            enableAlert(context, alarm);
            enableListenBoot(context, true);
            if (alarm.status == Alarm.Status.SNOOZED && showSnoozedNotification) {
                showSnoozeNotification(context,
                        NotificationHelper.getInstance(), alarm);
            }
        } else {
            disableAlert(context);
            enableListenBoot(context, false);

        }
        context.sendBroadcast(new Intent(NEXT_ALARM_TIME_SET));
    }

    /**
     * Enables or disables an alarm.
     *
     * @param context The context.
     * @param id The alarm id.
     * @param enabled Status to be set.
     */
    public static void enableAlarm(final Context context,
            final int id, final boolean enabled) {
        // The provider is updated before setNextAlert reads it. enableAlarmInternal returns null
        // for a null alarm or MISSING_ALARM_ID.
        final Alarm a = enableAlarmInternal(context, id, enabled);
        setNextAlert(context);
        if (!enabled) {
            // Always remove upcoming notification.
            cancelUpcomingNotificationAndIntents(context, a.id);
        } else {
            // Schedule the upcoming notification intents.
            setUpcomingNotificationIntents(context, a);
        }

        final SharedPreferences prefs = context.getSharedPreferences(AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, unlike the apply calls elsewhere in this class.
        editor.putInt(AlarmAlertFullScreen.HIDE_FULLSCREEN, -1);
        editor.commit();
    }

    private static void enableAlert(final Context context, final Alarm alarm) {
        final AlarmManager am = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);

        // The alarm travels as marshalled Parcel bytes in ALARM_RAW_DATA. Whoever reads it must
        // unmarshall the bytes into a Parcel and read the fields in the order Alarm.writeToParcel
        // writes them. The Parcel is recycled right after marshalling and is not touched again.
        Parcel out = Parcel.obtain();
        alarm.writeToParcel(out, 0);
        out.setDataPosition(0);
        byte [] outData = out.marshall();
        out.recycle();
        Intent intent = new Intent(ALARM_ALERT_ACTION);
        final ComponentName cn = new ComponentName(context, AlarmReceiver.class);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ALARM_RAW_DATA, outData);

        // Request code 0 with this action and component gives a single alert slot. Each call
        // replaces the previously scheduled alert, and disableAlert must build an equal intent to
        // find it. Extras are not part of pending intent matching, so the raw data may differ
        // between the two.
        final PendingIntent sender = PendingIntent
                .getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent openAlarm = new Intent(EDIT_ALARM_ACTION);
        openAlarm.setType("vnd.android.cursor.item/alarms");
        openAlarm.putExtra(Alarms.ALARM_ID_COLUMN_NAME, alarm.id);
        final PendingIntent openIntent = PendingIntent.getActivity(context, 0, openAlarm,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager.AlarmClockInfo alarmClockInfo =
                new AlarmManager.AlarmClockInfo(alarm.calculatedTime, openIntent);

        // setAlarmClock publishes calculatedTime as the next alarm clock and offers openIntent to
        // show it. The sender fires at that exact time, even in idle modes.
        am.setAlarmClock(alarmClockInfo, sender);
    }

    private static void setUpcomingNotificationIntents(final Context context,
            final Alarm alarm) {
        // calculatedTime is refreshed on the passed alarm before any trigger is derived from it.
        alarm.updateCalculatedTime();
        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Intent for 30 min before.
        final PendingIntent alertIntent30MinutesBefore = getUpcomingPendingIntent(
                context, alarm.id, REQUEST_CODE_UPCOMING_30);
        // Intent for 5 min before.
        final PendingIntent alertIntent5MinutesBefore = getUpcomingPendingIntent(
                context, alarm.id, REQUEST_CODE_UPCOMING_5);
        final long now = System.currentTimeMillis();
        final long timeToAlarm = alarm.calculatedTime - now;
        // The delay to the alarm decides which warnings are set. Above 30 minutes, both triggers
        // lie in the future and any upcoming notification already shown is removed. Between 5 and
        // 30 minutes (exactly 30 included), the 30-minute trigger is already past, so AlarmManager
        // delivers it right away. For example, an alarm 20 minutes away gets an immediate warning
        // and a second one 15 minutes later. Within 5 minutes, only the past 5-minute trigger is
        // set. At or after the alarm time, nothing is set.
        if (timeToAlarm > ALERT_UPCOMING_IN_30_MIN) {
            // Remove notification.
            Alarms.cancelUpcomingNotification(context, alarm.id);
            // Reschedule 5 and 30 min alert.
            setUpcomingIntent(alarmManager, alarm, alertIntent30MinutesBefore,
                    ALERT_UPCOMING_IN_30_MIN);
            setUpcomingIntent(alarmManager, alarm, alertIntent5MinutesBefore,
                    ALERT_UPCOMING_IN_5_MIN);
        } else if (timeToAlarm > ALERT_UPCOMING_IN_5_MIN) {

            // Schedule 30 min alert.
            setUpcomingIntent(alarmManager, alarm, alertIntent30MinutesBefore,
                    ALERT_UPCOMING_IN_30_MIN);
            // Alarms 5 to 10 minutes away get only the 30-minute warning, which fires at once.
            if (timeToAlarm > MIN_10) {
                // Schedule 5 min alert.
                setUpcomingIntent(alarmManager, alarm,
                        alertIntent5MinutesBefore, ALERT_UPCOMING_IN_5_MIN);
            }
        } else if (timeToAlarm > 0) {
            // Within 5 minutes.
            setUpcomingIntent(alarmManager, alarm, alertIntent5MinutesBefore,
                    ALERT_UPCOMING_IN_5_MIN);
        }
    }

    private static void setUpcomingIntent(final AlarmManager alarmManager,
            final Alarm alarm, final PendingIntent pIntent, final long limit) {
        // AlarmManager.set is inexact from API 19 on, and the RTC type does not wake the device,
        // so warnings can arrive late.
        alarmManager.set(AlarmManager.RTC, alarm.calculatedTime - limit,
                pIntent);
    }

    /**
     * Checks whether the alarm is due within the next 30 minutes.
     *
     * @param alarm
     *            the alarm to check.
     * @return true if the alarm is due within the next 30 minutes.
     */
    public static boolean shouldNotifyUpcomingAlarm(final Alarm alarm) {
        alarm.updateCalculatedTime();
        // Both ends are exclusive, so an alarm exactly 30 minutes away gives false. This call also
        // updates calculatedTime on the alarm.
        return isMinuteInRange(0, 30L,
                alarm.calculatedTime, System.currentTimeMillis());
    }

    /**
     * Returns the desired alarm from the database, with the current user as
     * creation user.
     *
     * @param context The context.
     * @param id The alarm id to extract.
     * @return Returns the desired alarm, or an empty alarm if not found.
     */
    public static Alarm getAlarm(final Context context, final int id) {
        final int currentUserID = AlarmUtil.getCurrentUserID(context);
        return Alarms.getAlarm(context.getContentResolver(), id, currentUserID);
    }

    /**
     * Gets an alarm from the Alarms content provider.
     *
     * @param resolver The content resolver.
     * @param id The alarm id to get.
     * @param currentUserIDExtra Optional creation user id to set on the alarm.
     * @return The alarm, or an empty alarm if not found.
     */
    public static Alarm getAlarm(final ContentResolver resolver, final int id,
            final int... currentUserIDExtra) {
        // Ids of zero or below are looked up as 1. A row that is not found yields a new empty
        // Alarm, so the result is never null.
        final int searchId = id <= 0 ? 1 : id;
        final Cursor cursor = resolver
                .query(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                                searchId),
                        Alarm.Columns.ALARM_QUERY_COLUMNS, null, null, null);
        Alarm alarm = new Alarm();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        // Only the first extra value is used. Without one, the creation user stays as read from
        // the row.
        if (currentUserIDExtra != null && currentUserIDExtra.length > 0) {
            alarm.creationUserId = currentUserIDExtra[0];
        }
        return alarm;
    }

    static Cursor getAlarmsCursor(final ContentResolver resolver) {
        // Rows come back sorted by time of day.
        return resolver.query(Alarm.Columns.CONTENT_URI,
                Alarm.Columns.ALARM_QUERY_COLUMNS,
                null, null, "hour, minutes ASC");
    }

    /**
     * Search for the next alarm to be shown.
     *
     * @param context The context.
     * @return The next alarm to be shown.
     */
    public static Alarm getNextAlert(final Context context) {
        return calculateNextAlert(context);
    }

    /**
     * Search for all alarms that should sound at this time.
     *
     * @param context The context.
     * @return A array list containing all the alarms that should sound at this
     *         time. Returns an empty array list if none is found.
     */
    public static ArrayList<Alarm> getCurrentlyTriggeredAlarms(
            final Context context) {

        ArrayList<Alarm> list = new ArrayList<Alarm>();
        final ContentResolver resolver =  context.getContentResolver();
        final Cursor cursor = getAlarmsCursor(resolver);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                int curHour = cal.get(Calendar.HOUR_OF_DAY);
                int curMinute = cal.get(Calendar.MINUTE);
                do {
                    Alarm a = new Alarm(cursor);
                    if (a.creationUserId == -1) {
                        a.creationUserId = AlarmUtil.getCurrentUserID(context);
                    }

                    int alarmHour = a.hour;
                    int alarmMinute = a.minutes;

                    // Matching uses the hour and minute only, and disabled alarms are included,
                    // because getAlarmsCursor has no filter.
                    if ((alarmHour == curHour) && (alarmMinute == curMinute)) {
                        // Each match starts from today, not from a date an earlier match moved.
                        cal.setTimeInMillis(System.currentTimeMillis());
                        cal.set(Calendar.HOUR_OF_DAY, alarmHour);
                        cal.set(Calendar.MINUTE, alarmMinute);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        int daysToAdd = a.daysOfWeek.getNextAlarm(cal);
                        if (daysToAdd > 0) {
                            cal.add(Calendar.DAY_OF_WEEK,
                                    daysToAdd);
                        }
                        a.calculatedTime = cal.getTimeInMillis();
                        list.add(a);
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();

        }

        return list;
    }

    /**
     * Disables non-repeating alarms that have passed.
     *
     * @param context The context.
     */
    public static void disableExpiredAlarms(final Context context) {
        final Cursor cur = getEnabledAlarmsCursor(context.getContentResolver());
        if (cur != null) {
            long now = System.currentTimeMillis();

            if (cur.moveToFirst()) {
                do {
                    Alarm a = new Alarm(cur);
                    if (a.creationUserId == -1) {
                        a.creationUserId = AlarmUtil.getCurrentUserID(context);
                    }
                    // A time of 0 indicates a repeating alarm.
                    if (a.time == 0) {
                        // A continue still runs moveToNext, so the loop advances.
                        continue;
                    }

                    if (a.time < now) {
                        Log.v("Disabling expired alarm set for "
                                + Log.formatTime(a.time));

                        // Expire the alarm.
                        enableAlarmInternal(context, a, false);
                    }
                } while (cur.moveToNext());
            }
            cur.close();
        }
    }

    /**
     * Shows snooze in Notification Manager.
     *
     * @param context The context.
     * @param nm The NotificationHelper instance.
     * @param alarm alarm to snooze.
     */
    private static void showSnoozeNotification(final Context context, final NotificationHelper nm,
                                               final Alarm alarm) {
        final Notification n = buildSnoozedNotification(context, alarm);
        sendSnoozedNotification(n, nm, alarm);
    }

    public static String getAlarmSnoozedText(final Context context, final int resId) {
        final Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.setTimeInMillis(getSnoozeSinceTime(context, Alarms.PREF_SNOOZE_SINCE_TIME));
        final String time = DateTimeUtils.getTimeString(context, cal)[0];
        return context.getResources().getString(resId, time);
    }

    public static Notification buildSnoozedNotification(final Context context, final Alarm alarm) {

        // On Android O and above, this channel id must be one the app has registered.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                NotificationHelper.UPCOMING_ALARM_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_alarm_unselected)
                .setSubText(context.getString(R.string.default_label))
                .setContentTitle(getAlarmSnoozedText(context,
                                                     R.string.alarm_notification_snoozed_since_normal))
                .setContentText(alarm.label)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0L)
                .setColor(ContextCompat.getColor(context, R.color.local_primary_color_dark))
                .setLocalOnly(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int notificationIconId = R.drawable.notification_icon_alarm;
            builder.setLargeIcon(Utils.getBitmap(context, notificationIconId));
        }

        final Intent editAlarm = new Intent(EDIT_ALARM_ACTION);
        editAlarm.setType("vnd.android.cursor.item/alarms");
        editAlarm.putExtra(Alarms.ALARM_ID_COLUMN_NAME, alarm.id);
        // The request code is the alarm id, and FLAG_CANCEL_CURRENT replaces any earlier edit
        // intent for it.
        PendingIntent eIntent = PendingIntent.getActivity(context, alarm.id, editAlarm,
                PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(eIntent);

        Intent intent = new Intent(context, AlarmReceiver.class).setAction(CANCEL_SNOOZE).putExtra(
                Alarms.ALARM_ID_COLUMN_NAME, alarm.id);
        intent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.id, intent, 0);
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_alarm_off,
                context.getString(R.string.dismiss),
                pendingIntent).build());
        return builder.build();
    }

    public static void sendSnoozedNotification(final Notification n, final NotificationHelper nm,
                                               final Alarm alarm) {
        // The ongoing and no-clear flags keep the snoozed notification from being swiped away; the
        // Dismiss action removes it.
        n.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // The old notification is cancelled at once, and the new one is posted
        // ALARM_NOTIFICATION_POST_DELAY (500 ms) later on the main looper.
        nm.cancel(alarm.id);
        // Post the notification after a short delay.
        Handler delay = new Handler(Looper.getMainLooper());
        delay.postDelayed(new Runnable() {
            @Override
            public void run() {
                nm.notify(alarm.id, n);
            }
        }, ALARM_NOTIFICATION_POST_DELAY);
    }

    /**
     * Returns a formatted localized string, for example:
     * "1 hour, 2 minutes".
     *
     * @param context The context.
     * @param timeInMilliseconds The time it will alarm at.
     *
     * @return Localized alarm time.
     */
    static String formatTime(final Context context, final long timeInMilliseconds) {
        return formatTime(context, timeInMilliseconds, R.array.alarm_set);
    }

    /**
     * Returns a formatted localized string of the time left, for example:
     * "1 hour, 2 minutes".
     *
     * @param context The context.
     * @param timeInMilliseconds The time it will alarm at.
     * @param lines Specifies which stringarray to use (with one, two or three
     *              placeholders in the strings)
     * @return Localized string, according to specifications given above.
     */
    public static String formatTime(final Context context,
                                    final long timeInMilliseconds,
                                    final int lines) {
        final long now = System.currentTimeMillis();
        final long delta = timeInMilliseconds - now;

        // Calculate the time fragments to display
        long minutes = Math.round(delta / 1000L / 60.0 + .5);
        long hours = minutes / 60;
        final long days = hours / 24;
        hours %= 24;
        minutes %= 60;

        final String fmtDay = days == 0 ? ""
                : days == 1 ? context.getString(R.string.day)
                : context.getString(R.string.days, DateTimeUtils.getLocaleFormattedNumber(days));
        final String fmtMin = minutes == 0 ? ""
                : minutes == 1 ? context.getString(R.string.minute)
                : context.getString(R.string.minutes, DateTimeUtils.getLocaleFormattedNumber(minutes));
        final String fmtHour = hours == 0 ? ""
                : hours == 1 ? context.getString(R.string.hour)
                : context.getString(R.string.hours,
                        DateTimeUtils.getLocaleFormattedNumber(hours));

        final String[] formatArray = context.getResources().getStringArray(lines);
        // Bit 0 marks days, bit 1 hours and bit 2 minutes, so the string array needs eight entries
        // indexed 0 to 7. For example, 1 day and 5 minutes with no hours gives 1 | 4 = 5. Every
        // entry receives the day, hour and minute texts in that order, with empty strings for zero
        // parts.
        final int index = (days > 0 ? 1 : 0) |
                (hours > 0 ? 1 << 1 : 0) |
                (minutes > 0 ? 1 << 2 : 0);

        String ret = String.format(formatArray[index], fmtDay, fmtHour, fmtMin);
        // In Arabic, minute counts above 10 swap the R.string.ar_minute text for
        // R.string.ar_minutes.
        if (Locale.getDefault().getLanguage().equals("ar") && minutes > 10) {
            ret = ret.replace(context.getString(R.string.ar_minute),
                    context.getString(R.string.ar_minutes));
        }
        return ret;
    }

    static String formatTime(final Context context, final Calendar c) {
        String format = get24HourMode(context) ? M24 : M12;
        // A null calendar gives an empty string.
        return c == null ? "" : (String)DateFormat.format(format, c);
    }

    public static boolean get24HourMode(final Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Retrieves the accent color attribute from the current theme.
     *
     * @param context The Activity Context.
     * @return The resolved color.
     */
    public static int getAccentColor(Context context) {
        final TypedValue colorAccent = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, colorAccent, true);
        // just incase we failed to resolve the accent color, we set it to BLACK
        int accentColor = android.graphics.Color.BLACK;

        final TypedArray a = context.obtainStyledAttributes(
                colorAccent.data, new int[] {
                        android.R.attr.colorAccent
                });
        // Black is returned when no color is found.
        accentColor = a.getColor(0, accentColor);
        a.recycle();
        return accentColor;
    }

    /**
     * Resolves the window background of the local device default theme.
     *
     * @param theme The theme to get background for.
     * @return the resource id for the background.
     */
    public static int getBackgroundDrawableResource(final Resources.Theme theme) {
        final TypedArray attr = theme.obtainStyledAttributes(
                R.style.LocalDeviceDefaultTheme,
                new int[] {
                    android.R.attr.windowBackground
                });
        // The result is 0 when the theme has no windowBackground.
        final int id = attr.getResourceId(0, 0);
        attr.recycle();
        return id;
    }

    /**
     * Gets a LayoutInflater for the local device default theme.
     *
     * @param context The Context.
     * @return Inflator.
     */
    public static LayoutInflater getDeviceDefaultInflater(final Context context) {
        return (LayoutInflater) getDeviceDefaultThemedContext(context)
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets a LayoutInflater for the local device default theme, based on the
     * application context.
     * @param v The view.
     * @return the inflater for app context.
     */
    public static LayoutInflater getDeviceDefaultInflaterAppContext(final View v) {
        return getDeviceDefaultInflater(v.getContext().getApplicationContext());
    }

    /**
     * Gets a context themed with the local device default theme.
     *
     * @param context The Context.
     * @return The themed context to use for inflation etc.
     */
    public static Context getDeviceDefaultThemedContext(final Context context) {
        return new ContextThemeWrapper(context, R.style.LocalDeviceDefaultTheme);
    }

    /**
     * Gets a context themed for simple popup menus.
     *
     * @param context The Context.
     * @return themed context to use for all themed popup menus
     */
    public static Context getDeviceSimplePopupThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.SimplePopUpThemeMenu);
    }

    /**
     * Resolve primary color from theme.
     *
     * @param context The context.
     * @return The primary color for the theme.
     */
    public static int getPrimaryColor(final Context context) {
        final TypedArray a = context.getApplicationContext().getTheme()
                .obtainStyledAttributes(R.style.LocalDeviceDefaultTheme,
                                        new int[] {
                                                android.R.attr.colorPrimary
                                        });
        int primaryColor = android.graphics.Color.BLACK;
        primaryColor = a.getColor(0, primaryColor);
        a.recycle();
        return primaryColor;
    }

    /**
     * Display a snackbar that tells the user how long until the alarm goes off.
     * This helps prevent "am/pm" mistakes.
     *
     * @param view The view to show the snackbar in.
     * @param hour The alarm hour.
     * @param minutes The alarm minutes.
     * @param dow The days of week.
     */
    public static void popAlarmSetSnackbar(final View view,
            final int hour,
            final int minutes,
            final DaysOfWeek dow) {
        long alarmTime = calculateAlarm(hour, minutes, dow).getTimeInMillis();
        popAlarmSetSnackbar(view, alarmTime);
    }

    public static void popAlarmSetSnackbar(final View view, final long alarmTimeMillis) {
        Context context = view.getContext();
        String timeString = formatTime(context, alarmTimeMillis);
        Utils.showLongSnackbar(view, timeString);
    }

    /**
     * Gets a stored snooze since time.
     *
     * @param context The application context.
     * @param timePref The preference key of the time.
     * @return The stored time, or -1 if none.
     */
    public static long getSnoozeSinceTime(final Context context, final String timePref) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getLong(timePref, -1);
    }

    /**
     * Saves snooze alert.
     *
     * @param context The application context.
     * @param id The id of snoozed alarm.
     * @param time The snooze time if snoozing or -1 for dismissing.
     */
    static void saveSnoozeAlert(final Context context, final int id, final long time) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        // Clearing first keeps at most one snoozed alarm, and MISSING_ALARM_ID only clears. A
        // negative time ends the snooze instead of setting one.
        clearSnoozePreference(context, prefs);
        if (id != MISSING_ALARM_ID) {
            if (time >= 0) {
                // Enable snooze
                final SharedPreferences.Editor ed = prefs.edit();
                ed.putInt(PREF_SNOOZE_ID, id);
                ed.putLong(PREF_SNOOZE_TIME, time);
                ed.apply();
                final Alarm alarm = Alarms.getAlarm(context, id);
                alarm.status = Alarm.Status.SNOOZED;
                updateAlarm(context, alarm);
            } else {
                // Disable snooze
                updateAlarmStatusOnDismiss(context, Alarms.getAlarm(context, id));
            }
        }
        // Set the next alert after updating the snooze.
        setNextAlert(context);
        // Listeners are told only after the next alert is rescheduled.
        snoozeChangedBroadcastLocal(context);
    }

    private static void saveSnoozeSinceTime(final Context context, final long sinceTime,
            final String timePref) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor ed = prefs.edit();
        ed.putLong(timePref, sinceTime);
        ed.apply();
    }

    /**
     * Snooze alarm.
     *
     * @param context The application context.
     * @param alarm The alarm to snooze.
     * @param coverModeHandler The cover mode handler, may be null.
     */
    public static void snooze(final Context context, final Alarm alarm, final CoverModeHandler coverModeHandler) {
        // From the full screen, if its snooze button is disabled, snoozing becomes a dismiss.
        if (context instanceof AlarmAlertFullScreen) {
            AlarmAlertFullScreen full = (AlarmAlertFullScreen) context;
            final ImageButton snooze = (ImageButton) full.findViewById(R.id.snooze);
            if (snooze != null && !snooze.isEnabled()) {
                // snooze is disabled -> dismiss
                full.dismiss();
                return;
            }
        }

        context.sendBroadcast(new Intent(DISMISS_FULLSCREEN_ALERT));
        IddReporter.reportSnoozeAlarm(alarm);
        final int minutes = alarm.snoozetime;
        // Get the time for the snooze.
        final long time = System.currentTimeMillis() + (60000L * minutes);
        saveSnoozeAlert(context, alarm.id, time);
        final Calendar cal = Calendar.getInstance();
        // A repeating alarm (time 0) uses today's date at its hour and minute, keeping the current
        // seconds. A non-repeating alarm uses its stored absolute time.
        if (alarm.time == 0) {
            cal.setTimeInMillis(getAlarmTimeInMillis(alarm));
        } else {
            cal.setTimeInMillis(alarm.time);
        }
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);

        // The since time is written only when that time matches the alarm's hour and minute. The
        // high-precision value always holds the moment of snoozing.
        if ((hour == alarm.hour) &&
                (minute == alarm.minutes)) {
            saveSnoozeSinceTime(context, cal.getTimeInMillis(),
                    Alarms.PREF_SNOOZE_SINCE_TIME);
        }
        Alarms.saveSnoozeSinceTime(context, Calendar.getInstance().getTimeInMillis(),
                                   Alarms.PREF_HIGH_PRECISION_SNOOZE_SINCE_TIME);
        final NotificationHelper nm = NotificationHelper.getInstance();
        Alarms.showSnoozeNotification(context, nm, alarm);
        nm.cancel(AlarmReceiver.UPCOMING_ALARM_GROUP_KEY, alarm.id);
        // Display the snooze minutes in a toast.
        Toast toast = Toast.makeText(context,
                        context.getResources().getQuantityString(R.plurals.alarm_alert_snooze_set,
                                minutes, minutes), Toast.LENGTH_LONG);
        // In cover mode the toast is centered.
        if (coverModeHandler != null && coverModeHandler.isCoverModeActive()) {
            toast.setGravity(Gravity.CENTER,0,0);
        }
        toast.show();
        final Context applicationContext = context.getApplicationContext();
        context.stopService(new Intent(applicationContext, AlarmAlert.class));
        // Only the full screen stops the klaxon service; a klaxon context stops itself instead.
        if (context instanceof AlarmAlertFullScreen) {
            AlarmAlertFullScreen full = (AlarmAlertFullScreen) context;
            context.stopService(new Intent(applicationContext, AlarmKlaxon.class));
            full.finish();
        } else if (context instanceof AlarmKlaxon) {
            ((AlarmKlaxon) context).stopSelf();
        }
        snoozeChangedBroadcastLocal(context);
    }

    public static void snoozeChangedBroadcastLocal(final Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_SNOOZE_NOTIFY));
    }

    /**
     * Save alarm status on dismiss. If snoozed and repeating then set enabled
     * again. If not enabled and snoozed then set disabled again.
     *
     * @param context The application context.
     * @param alarm The alarm that was dismissed.
     */
    private static void updateAlarmStatusOnDismiss(final Context context,
            final Alarm alarm) {
        // Each update applies only if the row matches Alarm.Columns.WHERE_SNOOZED. A repeating
        // alarm goes back to ENABLED, and a disabled snoozed alarm goes to DISABLED.
        if (alarm.daysOfWeek.isRepeatSet()) {
            updateStatus(context, alarm.id, Alarm.Status.ENABLED, Alarm.Columns.WHERE_SNOOZED);
        }
        if (!alarm.enabled && alarm.status == Alarm.Status.SNOOZED) {
            updateStatus(context, alarm.id, Alarm.Status.DISABLED, Alarm.Columns.WHERE_SNOOZED);
        }
    }

    /**
     * Updates the status of the alarm based on where clause.
     * @param context The application context.
     * @param alarmId The alarm to update.
     * @param status The status to store.
     * @param whereClause The database where clause.
     */
    public static void updateStatus(final Context context, final int alarmId, final Status status,
            final String whereClause) {
        ContentValues values = new ContentValues();
        values.put("status", status.ordinal());
        context.getContentResolver().update(ContentUris.withAppendedId(
                Alarm.Columns.CONTENT_URI, alarmId), values, whereClause, null);
    }

    private static Alarm enableAlarmInternal(final Context context,
            final int id, final boolean enabled) {
        return enableAlarmInternal(context, Alarms.getAlarm(context, id),
                enabled);
    }

    private static Alarm enableAlarmInternal(final Context context,
            final Alarm alarm, final boolean enabled) {
        // Callers get null for a null alarm or MISSING_ALARM_ID and must handle it.
        if (alarm == null || alarm.id == MISSING_ALARM_ID) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put("enabled", enabled ? 1 : 0);
        values.put("status", enabled
                ? Alarm.Status.ENABLED.ordinal() : Alarm.Status.DISABLED.ordinal());
        alarm.enabled = enabled;
        if (alarm.enabled) {
            // Repeating alarms store time 0, and non-repeating ones store their next absolute
            // time. When disabling, alarmtime is not written.
            alarm.time = 0L;
            if (!alarm.daysOfWeek.isRepeatSet()) {
                alarm.time = calculateAlarm(alarm);
            }
            values.put("alarmtime", alarm.time);
            // Only one enabled alarm keeps the smart setting; the others are cleared.
            if (alarm.smartEnabled) {
                disableSmartForOtherAlarms(context, alarm);
            }
        } else {
            // Disabling drops this alarm's snooze.
            disableSnoozeAlert(context, alarm.id);
        }
        resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                alarm.id), values, null, null);
        return alarm;
    }

    /**
     * Updates status of other alarms to disable smart setting.
     *
     * @param context The application context.
     * @param alarm The alarm that is being enabled.
     */
    public static void disableSmartForOtherAlarms(Context context, Alarm alarm) {
        final ContentResolver resolver = context.getContentResolver();
        ContentValues v = new ContentValues(1);
        v.put("smartenabled", false);
        String[] args = new String[] { String.valueOf(alarm.id) };
        // Disabled alarms keep their smart flag.
        resolver.update(Alarm.Columns.CONTENT_URI, v, "_id!=? AND enabled=1", args);
    }

    public static long getAlarmTimeInMillis(final Alarm alarm) {
        final Calendar c = Calendar.getInstance();
        // The date, seconds and milliseconds stay from now. For example, a 07:15 alarm read at
        // 09:40:23 gives today 07:15:23.
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        return c.getTimeInMillis();
    }

    /**
     * Get enabled alarms from provider.
     *
     * @param context The context.
     * @return The enabled alarms.
     */
    public static List<Alarm> getEnabledAlarms(final Context context) {
        ContentResolver resolver = context.getContentResolver();
        final List<Alarm> alarms = new LinkedList<Alarm>();
        // Only WHERE_ENABLED rows are returned and the creation user is not filled in.
        // getEnabledAlarmsCursor also returns dismissed and snoozed rows.
        final Cursor cursor = resolver.query(
                Alarm.Columns.CONTENT_URI,
                Alarm.Columns.ALARM_QUERY_COLUMNS,
                Alarm.Columns.WHERE_ENABLED, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        alarms.add(new Alarm(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return alarms;
    }

    private static Cursor getEnabledAlarmsCursor(ContentResolver resolver) {
        return resolver.query(Alarm.Columns.CONTENT_URI,
                Alarm.Columns.ALARM_QUERY_COLUMNS,
                Alarm.Columns.WHERE_ENABLED
                        + " OR "
                        + Alarm.Columns.WHERE_DISMISSED
                        + " OR "
                        + Alarm.Columns.WHERE_SNOOZED,
                null, null);
    }

    /**
     * @param minVal The minimum minutes.
     * @param maxVal The maximum minutes.
     * @param alarmTime The alarm time.
     * @param nowTime The now time.
     * @return True if the time left is within range.
     */
    public static boolean isMinuteInRange(
            final long minVal, final long maxVal, final long alarmTime, final long nowTime) {
        long diff = alarmTime - nowTime;
        // Both bounds are exclusive. With 0 and 30, the difference must lie strictly between 0 and
        // 1 800 000 ms.
        return diff > minVal * 60000L &&
                diff < maxVal * 60000L;
    }

    /**
     * Get the current snoozed alarm from preference.
     *
     * @param context
     *            The application context.
     * @return Returns the current snoozed alarm.
     */
    public static Alarm getSnoozedAlarm(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        final int snoozeId = prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID);
        return Alarms.getAlarm(context, snoozeId);
    }

    /**
     * Check if the alarm is snoozed.
     *
     * @param context The application context.
     * @param alarm The alarm.
     * @return Returns whether the alarm is set as snoozed.
     */
    public static boolean isAlarmSnoozed(final Context context, final Alarm alarm) {
        final SharedPreferences prefs = context.getSharedPreferences(
                AlarmClockFragment.PREFERENCES, Context.MODE_PRIVATE);
        // Only the stored snooze id is compared, not the row status.
        return prefs.getInt(PREF_SNOOZE_ID, MISSING_ALARM_ID) == alarm.id;
    }

    /**
     * @return True is alarm is enabled or snoozed.
     */
    public static boolean isAlarmEnabledOrSnoozed(final Context context,
            final Alarm alarm) {
        return alarm.enabled || isAlarmSnoozed(context, alarm);
    }

    /**
     * Search for an alarm set for the current minute and schedule its alert
     * if it is found.
     */
    public static void makeOutDatedAlarmAlert(final Context context) {
        final Alarm alert = findOutDatedAlarmInOneMinute(context);
        if (alert != null) {
            // enableAlert replaces the single scheduled alert with this one. Its time is the
            // current minute at :00, which has already passed.
            enableAlert(context, alert);
        }
    }

    private static Alarm findOutDatedAlarmInOneMinute(final Context context) {
        Alarm alarm = null;
        long alarmTime = 0;
        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor cursor = getEnabledAlarmsCursor(contentResolver);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                int curHour = cal.get(Calendar.HOUR_OF_DAY);
                int curMinute = cal.get(Calendar.MINUTE);

                do {
                    Alarm a = new Alarm(cursor);
                    if (a.creationUserId == -1) {
                        a.creationUserId = AlarmUtil.getCurrentUserID(context);
                    }

                    int alarmHour = a.hour;
                    int alarmMinute = a.minutes;

                    if ((alarmHour == curHour) && (alarmMinute == curMinute)) {
                        cal.set(Calendar.HOUR_OF_DAY, alarmHour);
                        cal.set(Calendar.MINUTE, alarmMinute);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        int daysToAdd = a.daysOfWeek.getNextAlarm(cal);
                        if (daysToAdd > 0) {
                            cal.add(Calendar.DAY_OF_WEEK,
                                    daysToAdd);
                        }
                        a.calculatedTime = cal.getTimeInMillis();

                        // Among rows matching the current hour and minute, the latest calculated
                        // time wins, and ties keep the first.
                        if ((a.calculatedTime > alarmTime) &&
                                a.calculatedTime < Long.MAX_VALUE) {
                            alarmTime = a.calculatedTime;
                            alarm = a;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return alarm;
    }
}
