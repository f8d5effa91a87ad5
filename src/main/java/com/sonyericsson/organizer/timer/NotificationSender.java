package com.sonyericsson.organizer.timer;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.NotificationHelper;
import com.sonyericsson.organizer.utils.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Builds and sends notifications for the timer.
 */
public class NotificationSender implements TimerSubscriber {

    /**
     * These indexes serve as PendingIntent request codes. Pause and add-minute use 1 and 2,
     * dismiss and add-minute 3 and 4, full-screen dismiss and add-minute 5 and 6, resume and reset
     * 7 and 8. Distinct codes keep FLAG_CANCEL_CURRENT from cancelling another builder's intent.
     * MAX_NUMBER_OF_ACTIONS is not one of these codes.
     */
    private static final int POSITIVE_BUILDER_INDEX = 1;
    private static final int MAX_NUMBER_OF_ACTIONS = 2;
    private static final int NEGATIVE_BUILDER_INDEX = 3;
    private static final int FULLSCREEN_BUILDER_INDEX = 5;
    private static final int PAUSED_BUILDER_INDEX = 7;
    private final TimerService mService;
    private final NotificationCompat.Builder mPositiveBuilder;
    private final NotificationCompat.Builder mNegativeBuilder;
    private final NotificationCompat.Builder mFullScreenBuilder;
    private final NotificationCompat.Builder mPausedBuilder;
    private String mTimeString;

    /**
     * This launches the full-screen alert at most once per expiry. While not expired it resets to
     * false. On an expired tick, if nothing has launched yet, it asks the service and launches if
     * allowed. If refused, it asks again on the next expired tick. Once launched, it stays true
     * until the timer is no longer expired.
     */
    private final Predicate<Boolean> mIsInFullScreen = new Predicate<Boolean>() {

        private boolean launched = false;

        @Override
        public boolean test(Boolean expired) {
            if (launched || !expired) {
                launched = expired;
            } else {
                launched = shouldLaunchFullScreen();

                if (launched) {
                    launchFullScreen();
                }
            }

            return launched;
        }
    };

    private void launchFullScreen() {
        if (mService != null) {
            mService.launchFullScreen();
        }
    }

    private void sendNotification(boolean expired, int hours, int minutes, int seconds) {

        mTimeString = TimerService.getTimeString(hours, minutes, seconds, expired);

        // This must run before the builder is chosen, because it decides between the full-screen
        // and negative builders.
        boolean isFullScreend = mIsInFullScreen.test(expired);

        NotificationCompat.Builder builder;
        if (expired) {
            builder = isFullScreend ? mFullScreenBuilder : mNegativeBuilder;
            // The minus sign appears only when the overrun is more than 1 second. For example,
            // 5 seconds or 1 minute over shows "- ", while 0 or 1 second over shows none.
            String prepend = hours * 3600 + minutes * 60 + seconds > 1 ? "- " : "";
            mTimeString = prepend + mTimeString;
        } else if (TimerActivity.TimerFragment.sTimer.mMode != TimerActivity.TimerFragment.TimerMode.RESET) {
            builder = mPositiveBuilder;
        } else {
            // A running timer that is reset posts nothing, so whatever notification is already
            // shown stays.
            return;
        }

        updateTimeAddingAction(builder);

        builder.setContentTitle(mTimeString);

        Notification notification = builder.build();

        // This assignment replaces any flags the builder set.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_ONGOING_EVENT;

        // The paused notification uses the same id, so each replaces the other as the foreground
        // notification.
        mService.startForeground(NotificationHelper.NOTI_ID_TIMER, notification);
    }

    private boolean shouldLaunchFullScreen() {
        return mService != null && mService.shouldLaunchFullScreen();
    }

    private void updateTimeAddingAction(NotificationCompat.Builder builder) {
        // replaceIndex is the request code of the add-minute action: 2 for positive, 4 for
        // negative and 6 for full-screen. These match the codes used when the builders were
        // created.
        int replaceIndex = NEGATIVE_BUILDER_INDEX - 1;

        int numberOfActions = builder.mActions.size();

        if (builder.equals(mNegativeBuilder)) {
            replaceIndex = NEGATIVE_BUILDER_INDEX + 1;
        } else if (builder.equals(mFullScreenBuilder)) {
            replaceIndex = FULLSCREEN_BUILDER_INDEX + 1;
        }

        // Only offer adding a minute while the result stays below one day
        if (86400000L > TimerActivity.TimerFragment.sTimer.millisLeft()
                + 60000L) {
            // This assumes the add-minute action is the last of at most two actions. It is
            // re-added only below two actions and removed only at exactly two.
            if (numberOfActions < MAX_NUMBER_OF_ACTIONS) {
                builder.mActions.add(getTimeAddingAction(replaceIndex));
            }
        } else {
            if (numberOfActions == MAX_NUMBER_OF_ACTIONS) {
                builder.mActions.remove(numberOfActions - 1);
            }
        }
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any earlier broadcast with the same request code, so each
     * rebuild invalidates the previous add-minute intent.
     */
    private NotificationCompat.Action getTimeAddingAction(int index) {
        return new NotificationCompat.Action.Builder(0, mService.getString(R.string.add_minute),
                PendingIntent.getBroadcast(mService.getBaseContext(), index,
                        new Intent(TimerActivity.TimerFragment.TIMER_ADD_ONE_MINUTE), PendingIntent.FLAG_CANCEL_CURRENT)).build();
    }

    /**
     * Constructor.
     *
     * @param service Used to get strings and color.
     */
    public NotificationSender(TimerService service) {
        Intent timerIntent = new Intent();
        Context context = service.getApplicationContext();
        timerIntent.setClassName(context, Organizer.TIMER);
        mService = service;
        PendingIntent pendingTimerIntent = PendingIntent.getActivity(context,
                NotificationHelper.NOTI_ID_TIMER, timerIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationHelper.getInstance();
        mPositiveBuilder = new NotificationCompat.Builder(
                context,
                NotificationHelper.CHRONO_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_timer_unselected)
                .setLargeIcon(Utils.getBitmap(service, R.drawable.notification_icon_timer))
                .setContentIntent(pendingTimerIntent)
                .setColor(ContextCompat.getColor(mService.getApplicationContext(), R.color.local_primary_color_dark))
                .setShowWhen(false);

        createPositiveBuilderActions(context);

        mNegativeBuilder = new NotificationCompat.Builder(
                context,
                NotificationHelper.HIGH_PRIO_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_timer_unselected)
                .setLargeIcon(Utils.getBitmap(service, R.drawable.notification_icon_timer))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pendingTimerIntent)
                .setColor(ContextCompat.getColor(mService.getApplicationContext(), R.color.local_primary_color_dark))
                .setShowWhen(false);

        // Only the expired, high-importance notification carries a full-screen intent. The
        // full-screen builder is used once the alert is already showing.
        mNegativeBuilder.setFullScreenIntent(PendingIntent.getActivity(
                context,
                0,
                Utils.getTimerAlertFullScreenIntent(mService),
                PendingIntent.FLAG_UPDATE_CURRENT), true);

        createNegativeBuilderActions(context);

        mFullScreenBuilder = new NotificationCompat.Builder(
                context,
                NotificationHelper.CHRONO_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_timer_unselected)
                .setLargeIcon(Utils.getBitmap(service, R.drawable.notification_icon_timer))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(pendingTimerIntent)
                .setColor(ContextCompat.getColor(mService.getApplicationContext(), R.color.local_primary_color_dark))
                .setShowWhen(false);

        Intent stopIntent = new Intent(TimerActivity.TimerFragment.TIMER_STOP_FROM_NOTIFICATION);
        stopIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mFullScreenBuilder.addAction(new NotificationCompat.Action.Builder(R.drawable.icn_stop_alarm,
                context.getString(R.string.dismiss),
                PendingIntent.getBroadcast(context, FULLSCREEN_BUILDER_INDEX, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)).build());

        // 6 equals FULLSCREEN_BUILDER_INDEX + 1, the code updateTimeAddingAction uses for this
        // builder.
        mFullScreenBuilder.addAction(getTimeAddingAction(6));

        mPausedBuilder = new NotificationCompat.Builder(
                context,
                NotificationHelper.CHRONO_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_timer_unselected)
                .setLargeIcon(Utils.getBitmap(service, R.drawable.notification_icon_timer))
                .setContentIntent(pendingTimerIntent)
                .setColor(ContextCompat.getColor(mService.getApplicationContext(), R.color.local_primary_color_dark))
                .setShowWhen(false);

        createPausedBuilderActions(context);

        updateText(context.getResources());
    }

    /**
     * Method used to clear the notification from the notification view..
     */
    public void cancelOngoingNotification() {
        mService.stopForeground(true);
    }

    /**
     * Sets the actions for the negative builder, {@link #mNegativeBuilder}.
     * The actions are reset and then added to the builder.
     *
     * @param context The context to use to get the strings for the actions'
     *            buttons.
     */
    public void createNegativeBuilderActions(Context context) {
        // Clearing first lets this be called repeatedly without stacking duplicate actions. The
        // same applies to the paused and positive builders.
        mNegativeBuilder.mActions.clear();
        Intent intent = new Intent(TimerActivity.TimerFragment.TIMER_STOP_FROM_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                R.drawable.icn_stop_alarm,
                context.getString(R.string.dismiss),
                PendingIntent.getBroadcast(context, NEGATIVE_BUILDER_INDEX, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        mNegativeBuilder.addAction(actionBuilder.build());

        mNegativeBuilder.addAction(getTimeAddingAction(NEGATIVE_BUILDER_INDEX + 1));
    }

    /**
     * Sets the actions for the paused builder, {@link #mPausedBuilder}.
     * The actions are reset and then added to the builder.
     *
     * @param context The context to use to get the strings for the actions'
     *            buttons.
     */
    public void createPausedBuilderActions(Context context) {
        mPausedBuilder.mActions.clear();
        Intent resumeIntent = new Intent(TimerActivity.TimerFragment.RESUME_TIMER);
        NotificationCompat.Action.Builder realitionshipActionBuilder = new NotificationCompat.Action.Builder(0, context.getString(R.string.timer_resume), PendingIntent.getBroadcast(context, PAUSED_BUILDER_INDEX, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mPausedBuilder.addAction(realitionshipActionBuilder.build());

        Intent resetIntent = new Intent(Alarms.RESET_TIMER);
        NotificationCompat.Action.Builder resetActionBuilder = new NotificationCompat.Action.Builder(0,
                context.getString(R.string.reset),
                PendingIntent.getBroadcast(context, PAUSED_BUILDER_INDEX + 1, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        mPausedBuilder.addAction(resetActionBuilder.build());
    }

    /**
     * Sets the actions for the positive builder, mPositiveBuilder.
     * The actions are reset and then added to the builder.
     *
     * @param context The context to use to get the strings for the actions'
     *            buttons.
     */
    public void createPositiveBuilderActions(Context context) {
        mPositiveBuilder.mActions.clear();
        Intent intent = new Intent(Alarms.STOP_TIMER);
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(
                R.drawable.icn_stop_alarm,
                context.getString(R.string.timer_pause),
                PendingIntent.getBroadcast(context, POSITIVE_BUILDER_INDEX, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        mPositiveBuilder.addAction(actionBuilder.build());

        mPositiveBuilder.addAction(getTimeAddingAction(POSITIVE_BUILDER_INDEX + 1));
    }

    /**
     * Gets the builder used for paused timer notifications.
     **/
    public NotificationCompat.Builder getPausedBuilder() {
        return mPausedBuilder;
    }

    /**
     * Gets the time string that is shown in the notification.
     *
     * @return The text that appears in the notification.
     */
    public String getTimeString() {
        return mTimeString;
    }

    /**
     * Send a notification saying that the timer is paused.
     * The flags are set to {@link Notification#FLAG_NO_CLEAR},
     * {@link Notification#FLAG_ONLY_ALERT_ONCE} and {@link Notification#FLAG_ONGOING_EVENT}.
     *
     * @param timerRemaining The remaining count on the timer.
     */
    public void sendPausedNotification(long timerRemaining) {
        // The magnitude is used, so a paused notification never shows a minus sign.
        int[] hms = Utils.hoursMinutesSeconds(Math.abs(timerRemaining), TimeUnit.MILLISECONDS, false);

        String timeString = TimerService.getTimeString(hms[0], hms[1], hms[2], false);

        mPausedBuilder.setContentTitle(timeString);

        Notification notification = mPausedBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE
                | Notification.FLAG_ONGOING_EVENT;
        mService.startForeground(NotificationHelper.NOTI_ID_TIMER, notification);
    }

    /**
     * Localize notifications with the given resources.
     *
     * @param resources The resources to get the strings from.
     */
    public void updateText(@NonNull Resources resources) {
        // These texts stay in the builders until this is called again with new resources. The
        // negative and full-screen builders get no sub text here.
        mPositiveBuilder.setSubText(resources.getString(R.string.timer));
        mPausedBuilder.setContentText(resources.getString(R.string.timer_notify_paused));
        mPausedBuilder.setSubText(resources.getString(R.string.timer));
    }

    /**
     * Updates the builders with correct strings and actions. Also send the notifications.
     *
     * @param expired Boolean true or false depending on if the timer has expired.
     * @param millisLeft The time left on the timer in milliseconds.
     */
    @Override
    public void updateTime(boolean expired, long millisLeft) {
        // The sign of millisLeft is dropped. Overrun is signalled only through expired.
        int[] hms = Utils.hoursMinutesSeconds(Math.abs(millisLeft), TimeUnit.MILLISECONDS, false);

        sendNotification(expired, hms[0], hms[1], hms[2]);
    }
}
