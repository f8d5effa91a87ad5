/*
 * Foreground service that mirrors the shared stopwatch from StopwatchFragment in an ongoing
 * notification and reacts to the notification's buttons. Each button sends an intent with an
 * action back to this service. onStartCommand hands it to handleAction, which first broadcasts it
 * within the app so that an open stopwatch tab can handle it. The final receiver then applies the
 * action here only if the stopwatch is unchanged. Lap taps handled here are written into the tab's
 * preferences so the tab finds them. An intent without an action just refreshes the notification,
 * optionally with a new lap count.
 */
package com.sonyericsson.organizer.stopwatch;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.NotificationHelper;

import java.util.Locale;

/**
 * The stopwatch's ongoing notification: the time, the lap, and buttons that act on the shared
 * stopwatch. A button's action goes to the stopwatch tab first; while the tab is stopped, this
 * service carries it out and stores a lap where the tab reloads its laps.
 */
public class StopwatchNotificationService extends Service {

    /**
     * Lap number shown in the notification text, 0 for none. It is set from the start intent or
     * after a lap taken here.
     */
    private int mLapCount;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service may receive a null intent, which is treated as a plain refresh.
        String action = intent == null ? null : intent.getAction();
        Stopwatch stopwatch = StopwatchFragment.getStopwatch();
        if (stopwatch == null) {
            // A new process: the tab restores the stopwatch when it opens.
            stopSelf();
            return START_NOT_STICKY;
        } else if (action != null) {
            // Returns without a refresh, because the ordered broadcast's final receiver refreshes
            // the notification or stops the service once the action is settled.
            handleAction(action);
            return START_NOT_STICKY;
        } else if (intent != null && intent.hasExtra(StopwatchFragment.KEY_LAP_COUNT)) {
            mLapCount = intent.getIntExtra(StopwatchFragment.KEY_LAP_COUNT, 0);
        }
        // updateNotification calls startForeground before the check below, so the service enters
        // the foreground even if it stops right away.
        updateNotification();
        // Not running and no elapsed time means the stopwatch is in its reset state.
        if (stopwatch.getMode() != Stopwatch.RUNNING && stopwatch.getMillis() == 0) {
            // Not started yet: there is nothing to show.
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** Offers the action to the tab, and carries it out here if the tab did not. */
    private void handleAction(final String action) {
        final Stopwatch stopwatch = StopwatchFragment.getStopwatch();
        // The mode and the last-lap mark are captured before the broadcast. If a receiver in the
        // tab acts on the stopwatch, one of them changes, and the final receiver then skips apply,
        // so the action is not carried out twice. A start, pause or reset changes the mode, and a
        // lap changes the last-lap mark.
        final int mode = stopwatch.getMode();
        final long lastLap = stopwatch.getLastLapTimeMillis();
        // setPackage keeps the broadcast inside this app. The receiver given here runs after every
        // other receiver, on the main thread.
        sendOrderedBroadcast(new Intent(action).setPackage(getPackageName()), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (stopwatch.getMode() == mode
                                && stopwatch.getLastLapTimeMillis() == lastLap) {
                            apply(action, stopwatch);
                        }
                        // After a reset there is nothing to show, so the service stops, which also
                        // removes its foreground notification.
                        if (stopwatch.getMode() == Stopwatch.RESET) {
                            stopSelf();
                        } else {
                            updateNotification();
                        }
                    }
                }, null, 0, null, null);
    }

    private void apply(String action, Stopwatch stopwatch) {
        SharedPreferences prefs = getSharedPreferences(StopwatchFragment.SHARE_PREF,
                Context.MODE_PRIVATE);
        switch (action) {
            case Alarms.START_STOPWATCH:
                stopwatch.resume();
                break;
            case Alarms.PAUSE_STOPWATCH:
                stopwatch.pause();
                break;
            case Alarms.LAP_STOPWATCH:
                // The tab's list holds the ongoing row and the laps, at most MAX_LAPS rows.
                if (prefs.getInt(StopwatchFragment.PREFS_LAP_COUNT, 0) + 1
                        >= StopwatchFragment.MAX_LAPS) {
                    break;
                }
                long lap = stopwatch.getLapTimeMillisNotification();
                long total = stopwatch.getTotalTimeMillisNotification();
                // The newest lap is lap 1; the stored ones move down.
                int count = prefs.getInt(StopwatchFragment.PREFS_LAP_COUNT, 0);
                SharedPreferences.Editor editor = prefs.edit();
                // Shifts from the highest index down, so that no stored lap is overwritten before
                // it is copied. With count 2, lap 2 moves to 3, then lap 1 moves to 2, and the new
                // lap goes into 1.
                for (int i = count; i >= 1; i--) {
                    editor.putLong(StopwatchFragment.PREFS_LAP + (i + 1),
                            prefs.getLong(StopwatchFragment.PREFS_LAP + i, 0));
                    editor.putLong(StopwatchFragment.PREFS_LAP_TOTAL + (i + 1),
                            prefs.getLong(StopwatchFragment.PREFS_LAP_TOTAL + i, 0));
                }
                editor.putLong(StopwatchFragment.PREFS_LAP + 1, lap);
                editor.putLong(StopwatchFragment.PREFS_LAP_TOTAL + 1, total);
                editor.putInt(StopwatchFragment.PREFS_LAP_COUNT, count + 1).apply();
                // The notification shows the number of the lap now running: with count + 1 laps
                // stored, the running one is count + 2.
                mLapCount = count + 2;
                break;
            case Alarms.RESET_STOPWATCH:
                stopwatch.reset();
                // Clears every value in the tab's preference file, the laps and the count
                // included.
                prefs.edit().clear().apply();
                break;
            default:
                break;
        }
    }

    private PendingIntent actionIntent(String action) {
        // All actions share request code 0; the PendingIntents stay distinct because their intents
        // differ in action.
        return PendingIntent.getService(this, 0,
                new Intent(this, StopwatchNotificationService.class).setAction(action), 0);
    }

    private void updateNotification() {
        Stopwatch stopwatch = StopwatchFragment.getStopwatch();
        boolean running = stopwatch.getMode() == Stopwatch.RUNNING;
        long millis = stopwatch.getMillis();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                NotificationHelper.CHRONO_CHANNEL)
                .setSmallIcon(R.drawable.tab_icon_stopwatch_unselected)
                .setContentTitle(getString(R.string.stopwatch))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(Alarms.SHOW_STOPWATCH).setPackage(getPackageName()), 0));
        if (running) {
            // setWhen back-dates the chronometer base by the elapsed time, so the system counts up
            // from the stopwatch's value with no updates needed while it runs.
            builder.setUsesChronometer(true).setWhen(System.currentTimeMillis() - millis)
                    .addAction(0, getString(R.string.stop), actionIntent(Alarms.PAUSE_STOPWATCH))
                    .addAction(0, getString(R.string.lap), actionIntent(Alarms.LAP_STOPWATCH));
        } else {
            // When not running there is no live counter; the fixed time is shown as subtext,
            // formatted by TimeFormatter.
            builder.setShowWhen(false)
                    .setSubText(TimeFormatter.getStopwatchString(millis, false,
                            Locale.getDefault(), false).first)
                    .addAction(0, getString(R.string.start), actionIntent(Alarms.START_STOPWATCH))
                    .addAction(0, getString(R.string.reset), actionIntent(Alarms.RESET_STOPWATCH));
        }
        if (mLapCount > 0) {
            builder.setContentText(getString(R.string.lap) + " " + mLapCount);
        }
        // Posting again with the same id replaces the previous notification, and setOnlyAlertOnce
        // keeps the updates silent.
        startForeground(NotificationHelper.NOTI_ID_STOPWATCH, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
