package com.sonyericsson.organizer.timer;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.organizer.R;

/**
 * This class represents a stackable Activity for the {@link TimerActivity.TimerFragment}.
 */
public class TimerAlertFullScreen extends AppCompatActivity  {

    // @formatter:off
    private static final int FULL_SCREEN_WINDOW_FLAGS =
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

    /**
     * Immersive sticky hides the status and navigation bars. A swipe brings them back only
     * briefly, so the alert stays full screen.
     */
    private static final int FULL_SCREEN_VIEW_FLAGS =
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              | View.SYSTEM_UI_FLAG_IMMERSIVE
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    // @formatter:on

    /**
     * Used to check if {@param activity} is an instance of {@link TimerAlertFullScreen}
     * This method does a null check of the {@param activity} and an instance check.
     *
     * @param activity The activity to be checked (may be <code>null</code>).
     */
    public static boolean isInstance(FragmentActivity activity) {
        return activity != null && activity instanceof TimerAlertFullScreen;
    }

    private void setupWindow() {
        // These window flags let the alert appear over the lock screen and turn the display on, so
        // an expired timer is visible without unlocking.
        getWindow().addFlags(FULL_SCREEN_WINDOW_FLAGS);
        getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_VIEW_FLAGS);
    }

    /**
     * This method is automatically called when this activity is started.
     * Sets up the layout for this activity.
     *
     * @param savedInstanceState The saved instances before this activity was destroyed. If this is the
     *                           first time the activity is created, this is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timer_alert_full_screen);

        setupWindow();

        startTimerFragment();
    }

    /**
     * Creates a {@link TimerActivity.TimerFragment} and adds it to the {@link AppCompatActivity}.
     */
    public void startTimerFragment() {
        // The fragment gets an empty argument bundle. replace swaps out any fragment already in
        // the container, including one restored after recreation.
        Bundle bundle = new Bundle();

        final TimerActivity.TimerFragment fragment = new TimerActivity.TimerFragment();
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                fragment).commit();
    }
}
