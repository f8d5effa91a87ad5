/*
 * Handles alarm broadcasts by their action. A firing alarm is rebuilt from raw parcel bytes and
 * checked against its repeat and dismissed state; unless it is more than thirty minutes past its
 * calculated time, it goes to the klaxon foreground service under a CPU wake lock. Other actions
 * clear or cancel snoozes, post upcoming-alarm notifications after a background database lookup,
 * dismiss upcoming alarms, show a silenced notice for a killed alarm, reset a triggered alarm,
 * repost notifications after a locale change and rebuild alarm state after a restore.
 * mNotificationHelper is set at the start of every onReceive, and each notification helper below
 * reads it.
 */
package com.sonyericsson.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.sonyericsson.analytics.GaUtils;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.NotificationHelper;
import com.sonyericsson.organizer.utils.Utils;

import java.util.ArrayList;

/**
 * Receives the alarm related broadcasts and dispatches them to the
 * klaxon service, the notifications and the alarm database.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Action and extra key of the restore-complete broadcast. The extra carries a package name,
     * which onReceive compares with PACKAGE_NAME.
     */
    private static final String BACKUP_COMPLETE_INTENT =
            "com.sonyericsson.vendor.backuprestore.intent.ACTION_RESTORE_APP_COMPLETE";
    private static final String BACKUP_COMPLETE_APPLICATION =
            "com.sonyericsson.vendor.backuprestore.intent.PACKAGE_NAME";
    private static final String PACKAGE_NAME = "com.sonyericsson.organizer";

    /**
     * 1,800,000 ms. startAlarm ignores an alarm received later than this after its calculated
     * time, and updateNotificationsForLocale uses the same span to decide how far ahead an alarm
     * counts as upcoming.
     */
    private static final int STALE_WINDOW = 30 * 60 * 1000; // 30 minutes
    /**
     * Used both as the notification tag and as the group for every upcoming-alarm notification and
     * their summary.
     */
    public static final String UPCOMING_ALARM_GROUP_KEY = "com.sonyericsson.organizer.upcoming_alarm_group_key";
    /**
     * Id of the group summary, posted under the tag above next to the per-alarm upcoming
     * notifications, whose ids are alarm ids.
     */
    public static final int UPCOMING_ALARMS_GROUP_ID = 5000000;
    /**
     * Replaced from the singleton on each broadcast; the private helpers and the AsyncTask's
     * onPostExecute use it without setting it themselves.
     */
    private NotificationHelper mNotificationHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Must run before the switch, because every branch that notifies or cancels goes through
        // this field.
        mNotificationHelper = NotificationHelper.getInstance();
        String action = intent.getAction();
        switch (action) {
            case Alarms.ALARM_ALERT_ACTION:
                // getFromParcel returns null when the raw-bytes extra is missing, and startAlarm
                // handles null by rescheduling. The same bytes are read again here so they can be
                // forwarded unchanged to the klaxon service.
                Alarm alarm = getFromParcel(intent);
                byte[] parcel = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
                startAlarm(context, alarm, parcel);
                //removes all upcomingnotification and intents when an alarm is fired
                ArrayList<Alarm> currentAlarms = Alarms.getCurrentlyTriggeredAlarms(context);
                // getCurrentlyTriggeredAlarms may return null or an empty list, and both are
                // skipped.
                if (currentAlarms != null && !currentAlarms.isEmpty()) {
                    for (Alarm currentAlarm : currentAlarms) {
                        Alarms.cancelUpcomingNotificationAndIntents(context, currentAlarm.id);
                    }
                }
                break;
            case Alarms.CANCEL_SNOOZE:
                // A missing Alarms.ALARM_ID_COLUMN_NAME extra defaults to -1. The local broadcast then informs
                // in-process listeners that the snooze was cancelled.
                Alarms.saveSnoozeAlert(context, intent.getIntExtra(Alarms.ALARM_ID_COLUMN_NAME, -1), -1);
                Intent snoozeNotifyIntent = new Intent(Alarms.CANCEL_SNOOZE_NOTIFY);
                LocalBroadcastManager.getInstance(context).sendBroadcast(snoozeNotifyIntent);
                break;
            case Alarms.ALARM_UPCOMING_ALERT_ACTION:
                // A missing id extra becomes -1, and the task still looks it up. The lookup runs
                // on a worker thread through the AsyncTask instead of in onReceive.
                int id = intent.getIntExtra(Alarms.ALARM_ID_COLUMN_NAME, -1);
                new AlarmUpcomingNotifierTask(context).execute(id);
                break;
            case Alarms.ALARM_UPCOMING_DISMISS_ACTION:
                // The extra is the parcelable Alarm that notifyUpcomingAlarm puts into its dismiss
                // action.
                Alarm upcomingAlarm = intent.getExtras().getParcelable(Alarms.ALARM_INTENT_EXTRA);
                if (upcomingAlarm != null) {
                    Alarms.dismissUpcomingAlarm(context, upcomingAlarm);
                }
                break;
            case Alarms.ALARM_KILLED:
                // The alarm has been killed, update the notification
                try {
                    // Unparceling can throw BadParcelableException; it is logged and no
                    // notification changes. A missing timeout extra becomes -1 and is shown as the
                    // silenced time.
                    alarm = intent.getParcelableExtra(Alarms.ALARM_INTENT_EXTRA);
                    updateNotification(context, alarm,
                            intent.getIntExtra(Alarms.ALARM_KILLED_TIMEOUT, -1));
                } catch (BadParcelableException e) {
                    Log.e(e.getMessage());
                }
                break;
            case Alarms.ALARM_RESET_ACTION:
                int alarmId = intent.getIntExtra(Alarms.ALARM_ID_COLUMN_NAME, -1);
                // Only a non-negative id has its status set back to ENABLED, using the
                // WHERE_DISMISSED condition. The next alert is scheduled in either case.
                if (alarmId >= 0) {
                    // We had an alarm triggered, reset it.
                    Alarms.updateStatus(context, alarmId, Alarm.Status.ENABLED,
                            Alarm.Columns.WHERE_DISMISSED);
                }
                // Schedule the next alarm
                Alarms.setNextAlert(context);
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                updateNotificationsForLocale(context);
                break;
            case Alarms.SNOOZE_ALARM:
                // Clears the saved snooze state by passing -1 for both values, the same call the
                // restore branch makes.
                Alarms.saveSnoozeAlert(context, -1, -1);
                break;
            case BACKUP_COMPLETE_INTENT:
                Bundle extras = intent.getExtras();
                // Restore broadcasts for other packages are ignored. For this package the steps
                // run in order: clear the snooze, handle outdated alarms, disable expired alarms
                // and, last, schedule the next alert, so scheduling sees the corrected data.
                if (extras != null
                        && PACKAGE_NAME.equals(
                        extras.getString(BACKUP_COMPLETE_APPLICATION))) {
                    Alarms.saveSnoozeAlert(context, -1, -1);
                    Alarms.makeOutDatedAlarmAlert(context);
                    Alarms.disableExpiredAlarms(context);
                    Alarms.setNextAlert(context);
                }
                break;
            default:
                Log.w("Unsupported alarm intent: " + intent.getAction());
                break;
        }
    }

    /**
     * Obtain the Alarm from the intent extra if present.
     *
     * @param intent The Intent fired when the Alarm goes off.
     * @return The Alarm, if extra exists and was parceled correctly, null otherwise.
     */
    @Nullable
    private Alarm getFromParcel(Intent intent) {
        // The Alarm is rebuilt from a byte array, not read as a parcelable extra. The bytes are
        // unmarshalled into a fresh Parcel, and the position is reset to 0 so that CREATOR reads
        // from the start rather than from the end of the written data. The Parcel is recycled once
        // the Alarm exists.
        byte[] data = intent.getByteArrayExtra(Alarms.ALARM_RAW_DATA);
        if (data == null) {
            return null;
        }
        // Convert the parcel to Alarm.
        Parcel in = Parcel.obtain();
        in.unmarshall(data, 0, data.length);
        in.setDataPosition(0);

        Alarm alarm = Alarm.CREATOR.createFromParcel(in);
        in.recycle();
        return alarm;
    }

    /**
     * Builds the ongoing notification for a ringing alarm on the high-priority channel: the
     * formatted calculated time as title, the label as text, snooze and dismiss broadcast actions,
     * and a full-screen activity intent. It reads no instance state.
     */
    public static Notification getNotification(Context context, Alarm alarm) {
        Intent alarmAlertFullScreenIntent =
                new Intent(context, AlarmAlertFullScreen.class)
                        .putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);

        String title = alarm.getLabelOrDefault(context);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.HIGH_PRIO_CHANNEL);
        builder.setSmallIcon(R.drawable.tab_icon_alarm_unselected).setTicker(title)
                .setCategory(Notification.CATEGORY_ALARM).setWhen(alarm.calculatedTime)
                .setColor(ContextCompat.getColor(context, R.color.local_primary_color_dark))
                .setSubText(context.getString(R.string.default_label))
                .setShowWhen(false)
                .setContentTitle(AlarmUtil.formatTimeForNotification(context, alarm.calculatedTime))
                .setContentText(alarm.label).setOngoing(true).setLocalOnly(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setLargeIcon(Utils.getBitmap(context, R.drawable.notification_icon_alarm));
        }
        // The fixed request codes 1 and 2 with FLAG_UPDATE_CURRENT mean every ringing notification
        // shares the same snooze and dismiss PendingIntents. These broadcasts carry no alarm id.
        Intent snoozeIntent = new Intent("com.sonyericsson.alarm.ALARM_SNOOZE").addFlags(16384);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_alarm_snooze, context.getString(R.string.alarm_alert_snooze_text),
                PendingIntent.getBroadcast(
                        context, 1, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        ).build());

        Intent dismissIntent = new Intent(Alarms.ALARM_DISMISS_ACTION).addFlags(16384);
        builder.addAction(new NotificationCompat.Action.Builder(
                R.drawable.ic_alarm_off, context.getString(R.string.dismiss),
                PendingIntent.getBroadcast(
                        context, 2, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        ).build());

        Intent fullScreenIntent = new Intent(context, AlarmAlertFullScreen.class)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, alarm)
                .setFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using alarm.id as the request code keeps each alarm's full-screen PendingIntent
        // separate, so one alarm's extra does not replace another's.
        builder.setFullScreenIntent(PendingIntent.getActivity(context, alarm.id,
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);

        return builder.build();
    }

    /**
     * @return The NotificationManager
     */
    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts one alarm's upcoming notification under the group tag with alarm.id as its id. A null
     * alarm or one whose status is not ENABLED posts nothing.
     */
    @SuppressWarnings("deprecation")
    private void notifyUpcomingAlarm(Context context, NotificationManager nm,
                                     Alarm alarm) {
        if (alarm == null || alarm.status != Alarm.Status.ENABLED) {
            return;
        }

        // Recomputes calculatedTime first, because the when field, the title and the sort key
        // below all come from it.
        alarm.updateCalculatedTime();
        String titleString = alarm.getLabelOrDefault(context);
        String contentText = context.getString(R.string.alarm_notification_upcoming);
        // With the label "Gym", the text becomes the upcoming string followed by " | Gym"; with an
        // empty label, only the upcoming string is shown.
        if (!TextUtils.isEmpty(alarm.label)) {
            contentText += " | " + alarm.label;
        }

        // The sort key is the decimal string of calculatedTime. It is compared as text, which
        // matches time order while the millisecond values have the same number of digits.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.UPCOMING_ALARM_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_alarm_unselected)
                .setTicker(titleString).setWhen(alarm.calculatedTime)
                .setColor(ContextCompat.getColor(context, R.color.local_primary_color_dark))
                .setSubText(context.getString(R.string.default_label))
                .setShowWhen(false)
                .setContentTitle(AlarmUtil.formatTimeForNotification(context,
                        alarm.calculatedTime))
                .setContentText(contentText).setOngoing(false)
                .setLocalOnly(true)
                .setSortKey(Long.toString(alarm.calculatedTime))
                .setGroup(UPCOMING_ALARM_GROUP_KEY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setLargeIcon(Utils.getBitmap(context, R.drawable.notification_icon_alarm));
            // With GROUP_ALERT_SUMMARY, only the summary may make sound or vibration; this child
            // is posted silently.
            builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        }

        //notificationIntent for tapping the upcomming alarms notif
        Intent upcomingAlarmsIntent = new Intent(Alarms.EDIT_ALARM_ACTION);
        upcomingAlarmsIntent.setType("vnd.android.cursor.item/alarms");
        upcomingAlarmsIntent.putExtra(Alarms.ALARM_ID_COLUMN_NAME, alarm.id);
        // The request code is alarm.id, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent
        // for that alarm with one that carries the current id extra.
        builder.setContentIntent(PendingIntent.getActivity(context, alarm.id,
                upcomingAlarmsIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        //dismiss intent
        Intent dismissIntent = new Intent(context, AlarmReceiver.class)
                .setAction(Alarms.ALARM_UPCOMING_DISMISS_ACTION)
                .addFlags(16384)
                .putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
        // The dismiss action targets this receiver explicitly with ALARM_UPCOMING_DISMISS_ACTION,
        // which onReceive passes to Alarms.dismissUpcomingAlarm.
        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_alarm_off,
                context.getString(R.string.dismiss_now),
                PendingIntent.getBroadcast(context, alarm.id, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT)).build());
        mNotificationHelper.notify(UPCOMING_ALARM_GROUP_KEY, alarm.id, builder.build());
    }

    /**
     * Called from the AsyncTask and from the locale refresh. If the alarm is ENABLED and
     * Alarms.shouldNotifyUpcomingAlarm accepts it, the summary is posted first on N and later,
     * then the child. An enabled alarm that is not yet due posts nothing, and any other status
     * cancels the summary.
     */
    private void notifyUpcomingAlarm(final Context context, Alarm alarm) {
        NotificationManager nm = getNotificationManager(context);
        if (alarm.status == Alarm.Status.ENABLED) {
            if (Alarms.shouldNotifyUpcomingAlarm(alarm)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notifyUpcomingGroup(context, nm);
                }
                notifyUpcomingAlarm(context, nm, alarm);
            }
        } else {
            mNotificationHelper.cancel(UPCOMING_ALARM_GROUP_KEY, UPCOMING_ALARMS_GROUP_ID);
        }
    }

    /**
     * Posts the group summary under the fixed summary id. setOnlyAlertOnce keeps reposts for each
     * new upcoming alarm from alerting again.
     */
    @SuppressWarnings("deprecation")
    private void notifyUpcomingGroup(Context context, NotificationManager nm) {

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationHelper.UPCOMING_ALARM_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_alarm_unselected)
                .setColor(ContextCompat.getColor(context, R.color.local_primary_color_dark))
                .setSubText(context.getString(R.string.default_label))
                .setShowWhen(false).setOngoing(false)
                .setLocalOnly(true)
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setGroup(UPCOMING_ALARM_GROUP_KEY);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setLargeIcon(Utils.getBitmap(context, R.drawable.notification_icon_alarm));
        }

        mNotificationHelper.notify(UPCOMING_ALARM_GROUP_KEY, UPCOMING_ALARMS_GROUP_ID,
                builder.build());
    }

    /**
     * Puts the alarm klaxon service in a wake lock and initiates
     * the klaxon mechanism.
     */
    private void startAlarm(Context context,
                            Alarm alarm, byte[] intentToStartAlarm) {
        // Even when parsing fails, the next alert is scheduled so later alarms are still set.
        if (alarm == null) {
            Log.wtf("Failed to parse the alarm from the intent");
            Alarms.setNextAlert(context);
            return;
        }

        // A dismissed repeating alarm is enabled again, saved and rescheduled, and it does not
        // ring. A dismissed one-shot alarm falls through and rings.
        if (alarm.status == Alarm.Status.DISMISSED) {
            if (alarm.daysOfWeek.isRepeatSet()) {
                // A dismissed repeating alarm: enable it again and reschedule.
                alarm.status = Alarm.Status.ENABLED;
                Alarms.setAlarm(context, alarm, false);
                Alarms.setNextAlert(context);
                return;
            }
        }
        // Clear any pending snooze of this alarm.
        Alarms.disableSnoozeAlert(context, alarm.id);
        // A one-shot alarm is disabled right away. A repeating alarm gets its next occurrence
        // scheduled, its upcoming notification removed and the HIDE_FULLSCREEN preference reset to
        // -1; commit writes the preference synchronously.
        if (!alarm.daysOfWeek.isRepeatSet()) {
            // Disable this alarm because it does not repeat
            Alarms.enableAlarm(context, alarm.id, false);
        } else {
            // Enable the next alert if there is one.
            Alarms.setNextAlert(context);

            // Remove the upcoming notification of this alarm
            Alarms.cancelUpcomingNotification(context, alarm.id);
            // Reset the hide_fullscreen flag
            SharedPreferences prefs =
                    context.getSharedPreferences(AlarmClockFragment.PREFERENCES,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(AlarmAlertFullScreen.HIDE_FULLSCREEN, -1);
            editor.commit();
        }

        // Record the time of the trigger for the stale check.
        long now = System.currentTimeMillis();

        Log.v("Received alarm set for " + Log.formatTime(alarm.time));

        // Example: an alarm calculated for 07:00 and received at 07:31 is past the 07:30 limit, so
        // it is only logged. The disable and reschedule steps above have already run.
        if (now > (alarm.calculatedTime + STALE_WINDOW)) {
            // Well, it's stale, ignore it.
            Log.v("Ignoring stale alarm");
        } else {
            // Maintain a cpu wake lock until the service can grab one.
            AlarmAlertWakeLock.acquireCpuWakeLock(context);
            // Close dialogs and window shade.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // Trigger klaxon service
            Intent alarmIntent = new Intent(context, AlarmKlaxon.class);

            //Send analytics event
            GaUtils.setupAnalytics(context);
            // Analytics is set up and the trigger event is sent only for alarms that are not
            // stale.
            GaUtils.sendEvent(GaUtils.TRIGGERED_ALARM_CATEGORY, GaUtils.ALARM_TRIGGERED);

            // The klaxon service gets both the parcelable Alarm and the original raw bytes.
            alarmIntent.putExtra(Alarms.ALARM_INTENT_EXTRA, alarm);
            alarmIntent.putExtra(Alarms.ALARM_RAW_DATA, intentToStartAlarm);

            // No need for upcoming notification anymore.
            mNotificationHelper.cancel(alarm.id);

            // Start the klaxon as a foreground service.
            Utils.startForegroundService(context, alarmIntent);
        }
    }

    /**
     * Updates the alarm notification; simply cancel the old notification
     * and a new one gets displayed with the final silenced time.
     *
     * @param context The application context
     * @param alarm   The alarm object that triggered this broadcast.
     */
    @SuppressWarnings("deprecation")
    private void updateNotification(Context context, Alarm alarm,
                                    int silencedTimeInSec) {
        // A null alarm changes nothing. Cancelling and then notifying with alarm.id replaces that
        // notification with one showing silencedTimeInSec in the silenced text.
        if (alarm != null) {
            final String title = alarm.getLabelOrDefault(context);
            final Notification notification = new NotificationCompat.Builder(context, NotificationHelper.UPCOMING_ALARM_CHANNEL)
                    .setSmallIcon(R.drawable.tab_icon_alarm_unselected).setTicker(title)
                    .setWhen(alarm.time).setContentTitle(title)
                    .setContentText(context.getString(R.string.alarm_alert_alert_silenced, silencedTimeInSec))
                    .setLocalOnly(true)
                    .setColor(ContextCompat.getColor(context, R.color.local_primary_color_dark))
                    .build();
            mNotificationHelper.cancel(alarm.id);
            mNotificationHelper.notify(alarm.id, notification);
        }
    }

    /**
     * This calls the updates the notifications scheduled alarms by posting the alarm again which
     * overrides the existing notification.
     * If the locale changes, the date and time strings for the alarm notification gets out of
     * sync so this method fixes that.
     *
     * @param context The application context
     */
    private void updateNotificationsForLocale(Context context) {
        // Before Android M this does nothing.
        if (!Utils.isMOrLater()) {
            return;
        }

        Alarm snoozedAlarm = Alarms.getSnoozedAlarm(context);

        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        StatusBarNotification[] allNotifications = notificationHelper.getActiveNotifications();
        for (StatusBarNotification notification : allNotifications) {
            // Each active notification's id is taken as an alarm id. Alarms.getAlarm gives an
            // alarm whose id is -1 when none matches, and that notification is skipped.
            int alarmId = notification.getId();

            //get alarm from database based on notification ID
            Alarm alarm = Alarms.getAlarm(context, alarmId);
            if (alarm.id == -1) {
                //alarm no longer exists.
                continue;
            }

            //calculate time
            alarm.updateCalculatedTime();
            long currentTime = System.currentTimeMillis();
            long timeInMillis = alarm.calculatedTime;

            long timeDiff = timeInMillis - currentTime;
            // Example: an alarm 20 minutes ahead gives 1,200,000 ms, which is within 1,800,000, so
            // its upcoming notification is reposted. An alarm 45 minutes ahead is reposted only if
            // it is the snoozed alarm, as a snoozed notification.
            if (timeDiff <= STALE_WINDOW) {
                //alarm is within 30 min, and so we can call notifyUpcomingAlarm.
                notifyUpcomingAlarm(context, alarm);
            } else {
                if (alarm.id == snoozedAlarm.id) {
                    //alarm is greater than 30 min away, and is snoozed
                    Notification snoozedNotification = Alarms.buildSnoozedNotification(context, snoozedAlarm);
                    Alarms.sendSnoozedNotification(snoozedNotification, notificationHelper, snoozedAlarm);
                }
            }
        }
    }

    /**
     * Loads an alarm by id in doInBackground on a worker thread, then calls the outer
     * notifyUpcomingAlarm in onPostExecute. It keeps the Context it was given for both steps.
     */
    private class AlarmUpcomingNotifierTask extends AsyncTask<Integer, Void, Alarm> {

        private Context mContext;

        AlarmUpcomingNotifierTask(Context context) {
            mContext = context;
        }

        @Override
        protected Alarm doInBackground(Integer... ids) {
            Alarm alarm = null;
            // With no id, or a null one, the task passes null to onPostExecute.
            if (ids.length > 0 && ids[0] != null) {
                alarm = Alarms.getAlarm(mContext, ids[0]);
            }
            return alarm;
        }

        @Override
        protected void onPostExecute(Alarm alarm) {
            super.onPostExecute(alarm);
            notifyUpcomingAlarm(mContext, alarm);
        }
    }


}
