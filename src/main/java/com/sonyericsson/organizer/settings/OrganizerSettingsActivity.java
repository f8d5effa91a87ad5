/*
 * Settings host activity. It shows a toolbar with an up arrow and places a preferences fragment
 * chosen by the fragmentToStart extra. Only the timer preferences tag is recognised; any other
 * tag, or no tag, leaves the frame empty.
 */
package com.sonyericsson.organizer.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.timer.preference.TimerPrefsFragment;

/**
 * Shows the settings screen named by the extra "fragmentToStart".
 */
public class OrganizerSettingsActivity extends AppCompatActivity {

    private static final String EXTRA_FRAGMENT = "fragmentToStart";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organizer_settings_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String tag = getIntent().getStringExtra(EXTRA_FRAGMENT);
        // Runs only on first creation. After a recreation the fragment manager restores the
        // fragment itself, and replacing it again would discard the restored one.
        if (savedInstanceState == null && TimerPrefsFragment.TAG.equals(tag)) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_frame, TimerPrefsFragment.newInstance(), tag).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
