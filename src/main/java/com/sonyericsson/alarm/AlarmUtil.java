/*
 * Static helpers over platform services: the user id from the process uid, time formatting, exact
 * alarms, audio players, screen, keyguard and notification state, and the week-day row of an
 * alarm's clock. No state is kept besides a constant vibration pattern, so the calls may come in
 * any order. Most methods pass straight to one system call; showWeeks and the player helpers do
 * the real work.
 */
package com.sonyericsson.alarm;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.Date;

/**
 * Helpers the alarm, timer, stopwatch and weather code share.
 */
public final class AlarmUtil {

    /** Uids per Android user. */
    private static final int PER_USER_RANGE = 100000;

    /**
     * Times in milliseconds in the form Vibrator patterns take: wait 500, then vibrate 500.
     * getVibratePattern hands out this same array, so a change by one caller is seen by all.
     */
    private static final long[] VIBRATE_PATTERN = {500, 500};

    private AlarmUtil() { }

    /** @return the id of the Android user this process runs for. */
    public static int getCurrentUserID(Context context) {
        // Integer division: a uid of 1010123 gives user 10, and any uid below 100000 gives user 0.
        // The context is not read.
        return Process.myUid() / PER_USER_RANGE;
    }

    public static boolean isUserAppOwner(Context context, int userId) {
        return userId == getCurrentUserID(context);
    }

    public static CharSequence formatTimeForNotification(Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }

    public static int getStreamVolume(AudioManager audioManager, int stream) {
        return audioManager.getStreamVolume(stream);
    }

    public static void setExactToAlarmManager(AlarmManager alarmManager, int type, long triggerAt,
            PendingIntent operation) {
        // setExactAndAllowWhileIdle fires at triggerAt even while the device idles in Doze, where
        // a plain set may be deferred.
        alarmManager.setExactAndAllowWhileIdle(type, triggerAt, operation);
    }

    /** Fills the week row of a clock: the days the alarm repeats on stand out. */
    public static void showWeeks(Context context, int days, DigitalClock clock, boolean enabled) {
        LinearLayout week = (LinearLayout) clock.findViewById(R.id.week);
        // Clears the row first, so a second call with other days replaces the names instead of
        // adding seven more. Days of 0 leaves the row empty.
        week.removeAllViews();
        if (days == 0) {
            return;
        }
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int day = 0; day < 7; day++) {
            TextView name = new TextView(context);
            // bit 0 is Monday; Calendar numbers Sunday 1 to Saturday 7
            name.setText(names[(day + 1) % 7 + 1]);
            name.setPadding(0, 0, 8, 0);
            // Day 0 reads index 2, Monday, and day 6 reads index 1, Sunday. For days of 5 (bits 0
            // and 2), Monday and Wednesday show fully opaque and the other five are dimmed to 0.3.
            // A disabled alarm dims all seven.
            name.setAlpha((days & (1 << day)) != 0 && enabled ? 1f : 0.3f);
            week.addView(name);
        }
    }

    public static boolean isDeviceTablet(Context context) {
        return context.getResources().getBoolean(R.bool.tablet_mode);
    }

    /**
     * @return whether a vendor resource overlay sets the region; this build has none, so the
     * region comes from the customization provider.
     */
    public static boolean isOverlayAvailable() {
        return false;
    }

    public static void setDataSource(Context context, MediaPlayer player, Uri uri)
            throws IOException {
        player.setDataSource(context, uri);
    }

    public static void setDataSourceFromResource(Resources resources, MediaPlayer player,
            int resId) throws IOException {
        // The descriptor is closed once the player has taken its file descriptor, offset and
        // length. A null descriptor leaves the player without a source.
        AssetFileDescriptor afd = resources.openRawResourceFd(resId);
        if (afd != null) {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    /** Stops and releases a player; returns null for the caller to store. */
    public static MediaPlayer killPlayer(Context context, MediaPlayer player) {
        // Only a playing player is stopped, but release follows either way. Callers write the
        // returned null back to their field so the released player is not used again.
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
        }
        return null;
    }

    public static long[] getVibratePattern() {
        return VIBRATE_PATTERN;
    }

    public static boolean isScreenOn(Context context) {
        // isInteractive is true when the device is awake for the user, which this treats as the
        // screen being on.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean areNotificationsAllowedForApp(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isLocked(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
                .isKeyguardLocked();
    }
}
