package com.sonyericsson.organizer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.annotation.ColorRes;
import android.support.annotation.RequiresApi;

import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows us to create and maintain {@link NotificationChannel} and extends
 * {@link ContextWrapper} for accessing Strings.
 */
public class NotificationHelper extends ContextWrapper {
    /**
     * Each id is distinct, so posting one of these notifications never replaces another.
     */
    public static final int NOTI_ID_ALARM_UPCOMING = 5000000;
    public static final int NOTI_ID_STOPWATCH = 65537;
    public static final int NOTI_ID_TIMER = 65538;

    public static final String CHRONO_CHANNEL = "chronographNotificationChannel";
    public static final String HIGH_PRIO_CHANNEL = "chronoHighImportanceChannel";
    public static final String UPCOMING_ALARM_CHANNEL = "alarmNotificationChannel";

    private final Handler mUiHandler;
    /**
     * Set lazily by getManager(); read it through that method, not directly.
     */
    private NotificationManager manager;

    /**
     * Private constructor.
     * @param context The context.
     */
    private NotificationHelper(Context context) {
        super(context);
        // Channels are registered on every construction. Re-creating an existing channel id leaves
        // the user's changes to that channel in place.
        createNotificationChannels();
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Create an instance for the NotificationHelper.
     *
     * @param context The context.
     * @return the created NotificationHelper instance.
     */
    public static NotificationHelper createInstance(Context context) {
        // The lock covers only construction. Each call still yields a new instance, while
        // getInstance() returns the one held by UiDataModel.
        synchronized (NotificationHelper.class) {
            return new NotificationHelper(context);
        }
    }

    /**
     * Creates and registers own {@link NotificationChannel} instances.
     *
     */
    private void createNotificationChannels() {
        // Channels exist only from Android O. On older releases this method does nothing.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            List<NotificationChannel> channels = new ArrayList<>();

            // create next alarm channel
            NotificationChannel alarmChannel =
                    new NotificationChannel(UPCOMING_ALARM_CHANNEL,
                            getString(R.string.upcomingAlarmChannel), NotificationManager.IMPORTANCE_DEFAULT);
            // A null tone and null attributes leave the channel without sound.
            setChannelProperties(alarmChannel, R.color.local_primary_color_dark, null, null,
                    Notification.VISIBILITY_PUBLIC);
            channels.add(alarmChannel);

            // create chronograph channel
            NotificationChannel chronoChannel =
                    new NotificationChannel(CHRONO_CHANNEL,
                            getString(R.string.chronoChannel), NotificationManager.IMPORTANCE_LOW);
            setChannelProperties(chronoChannel, R.color.local_primary_color_dark, null, null,
                    Notification.VISIBILITY_PUBLIC);
            channels.add(chronoChannel);

            // create high importance channel
            NotificationChannel highPriorityChannel =
                    new NotificationChannel(HIGH_PRIO_CHANNEL,
                            getString(R.string.highImportanceChannel), NotificationManager.IMPORTANCE_HIGH);
            setChannelProperties(highPriorityChannel, R.color.local_primary_color_dark, null, null,
                    Notification.VISIBILITY_PUBLIC);
            channels.add(highPriorityChannel);

            // All three channels are registered in one batch call.
            getManager().createNotificationChannels(channels);
        }
    }

    /**
     * Getting the shared NotificationHelper instance.
     *
     * @return the instance.
     */
    public static NotificationHelper getInstance() {
        return UiDataModel.getUiDataModel().getNotificationHelper();
    }

    /**
     * Getting the NotificationManager. If no instance exists create a new one.
     *
     * @return the notification manager
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * Configures the {@link NotificationChannel}.
     *
     * @param channel    The channel to be modified.
     * @param lightColor The id to a specific LightColor for the LED.
     * @param tone       The sound of the notification alert.
     * @param attributes The specific attributes {@link AudioAttributes}.
     * @param visibility The visibility of the notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setChannelProperties(NotificationChannel channel,
                                      @ColorRes int lightColor, Uri tone, AudioAttributes attributes,
                                      int visibility) {
        channel.setLightColor(getColor(lightColor));
        channel.setSound(tone, attributes);
        channel.setLockscreenVisibility(visibility);
    }

    public void cancel(int id) {
        getManager().cancel(id);
    }

    public void cancel(String tag, int id) {
        getManager().cancel(tag, id);
    }

    /**
     * Requires Android M or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public StatusBarNotification[] getActiveNotifications() {
        return getManager().getActiveNotifications();
    }

    public void notify(int id, Notification notification) {
        getManager().notify(id, notification);
    }

    public void notify(String tag, int id, Notification notification) {
        getManager().notify(tag, id, notification);
    }

    /**
     * Runs the task on the main thread.
     */
    public void postOnUi(Runnable runnable) {
        if (null != mUiHandler) {
            mUiHandler.post(runnable);
        }
    }

}
