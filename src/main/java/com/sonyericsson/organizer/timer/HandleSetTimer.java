package com.sonyericsson.organizer.timer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

/**
 * Handles the intent to set a timer.
 * Starts the {@link TimerService} when the intent is triggered.
 */
public class HandleSetTimer extends Activity {

    /**
     * Fires when an intent to set a timer is performed.
     *
     * @param icicle The saved instance state.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        // Anything other than a set-timer request closes the activity without touching the
        // service.
        if (intent == null || !AlarmClock.ACTION_SET_TIMER.equals(intent.getAction())) {
            finish();
            return;
        }

        // AlarmClock gives this length in seconds. A missing extra counts as 0.
        int length = intent.getIntExtra(AlarmClock.EXTRA_LENGTH, 0);
        boolean showUI = !intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false);

        Intent showTimerIntent = new Intent(getApplicationContext(), TimerService.class);
        // Only a positive length is passed on and honours the skip-UI request. Without one, the UI
        // is always shown and the timer is not started.
        if (length > 0) {

            showTimerIntent.putExtra(TimerService.SHOW_UI, showUI);
            showTimerIntent.putExtra(TimerService.TIMER_LENGTH, length);
        } else {

            showTimerIntent.putExtra(TimerService.SHOW_UI, true);
            showTimerIntent.putExtra(TimerService.START_TIMER, false);
        }

        showTimerIntent.putExtra(TimerService.VOICE_COMMAND, true);
        getApplicationContext().startService(showTimerIntent);
        // This activity has no screen of its own and closes as soon as the service has been
        // started.
        finish();
    }
}
