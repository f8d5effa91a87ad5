/*
 * Shows the current times of the saved world clock cities side by side for comparison. onCreate
 * loads the city table, reads the saved list from shared preferences into a WorldClockAdapter and
 * inflates the comparison view into the switcher. onResume then hands the adapter's item indexes
 * to the CompareTZView, so the view gets the list each time the activity comes to the front.
 */
package com.sonyericsson.organizer.worldclock;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewSwitcher;

import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;

public class CompareCity extends Activity {

    CompareTZView mCompareView;

    private WorldClockAdapter mAdapter;

    // Preference
    static final String PREF_NAME = "world_clock_items"; //$NON-NLS-$

    /**
     * Preference keys for reading the world clock list: a count, one item_N key per entry holding
     * a city index, and the home city index.
     */
    static final String PREF_COUNT = "count"; //$NON-NLS-$

    static final String PREF_ITEM = "item_"; //$NON-NLS-$

    static final String HOME_LOCATION = "home_location"; //$NON-NLS-$

    static final String PREF_TEMPERATURE_NAME = "world_clock_temperature_format"; //$NON-NLS-$

    static final String KEY_TEMPERATURE_FORMAT = "temperature_format"; //$NON-NLS-$

    /**
     * Used as the temperature format when none has been saved.
     */
    static boolean DEFAULT_TEMPERATURE_FORMAT = true;

    private SharedPreferences mPref;

    ViewSwitcher mViewSwitcher;

    /**
     * A stored home index equal to this value is treated as no home city.
     */
    public static final int NOT_SET_HOME_LOCATION = 9999; //$NON-NLS-$

    public static final int MAX_ITEM_COUNT = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.world_clock_compare_city);
        // Must run before loadItems, which looks up entries in CityLoader.mCities by index.
        CityLoader.loadCities(getApplicationContext());

        mPref = getApplicationContext().getSharedPreferences(PREF_NAME, 0);

        View compareRootView = View.inflate(this, R.layout.worldclock_compare, null);

        //find view and assign to view by id
        mCompareView = (CompareTZView)compareRootView.findViewById(R.id.scroll_tz);
        mViewSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
        // The comparison layout is inflated on its own and added as a child of the switcher.
        mViewSwitcher.addView(compareRootView);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.compare_times);
        }

        mAdapter = new WorldClockAdapter(this);

        // load saved temperature format
        SharedPreferences prefs = getSharedPreferences(PREF_TEMPERATURE_NAME, 0);
        mAdapter.setTemperatureFormat(prefs.getBoolean(KEY_TEMPERATURE_FORMAT,
                DEFAULT_TEMPERATURE_FORMAT));

        loadItems();
    }

    @Override
    public void onResume() {
        // onResume always follows onCreate, so loadItems has already filled the adapter here.
        mCompareView.setCities(mAdapter.getItemIndexes());

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        switch (item.getItemId()) {

            case android.R.id.home: {
                // Call Home action
                Intent intent = new Intent();
                intent.setClassName(getApplicationContext(),
                        Organizer.WORLD_CLOCK);
                // CLEAR_TOP returns to a world clock activity already in the task by removing
                // those above it, instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;

    }

    private void loadItems() {
        // Cleared first so the list is rebuilt from preferences rather than appended to.
        mAdapter.removeAllWorldClock(true);
        int N = mPref.getInt(PREF_COUNT, 0);
        int home_location = mPref.getInt(HOME_LOCATION, NOT_SET_HOME_LOCATION);
        if (home_location != NOT_SET_HOME_LOCATION) {
            // The home city goes first and is marked by the second constructor argument.
            WorldClockItem home = new WorldClockItem(CityLoader.mCities.get(home_location), true);
            mAdapter.addWorldClock(getApplicationContext(), home);
        }
        for (int i = 0; i < N; i++) {
            int k = mPref.getInt(PREF_ITEM + i, -1);
            // Skips the saved entry equal to the home city so it is not listed twice; home 5 with
            // saved items 2, 5, 7 gives the adapter 5 (home), 2, 7.
            if (home_location != k) {
                WorldClockItem clock = new WorldClockItem(CityLoader.mCities.get(k));
                mAdapter.addWorldClock(getApplicationContext(), clock);
            }
        }
    }

}
