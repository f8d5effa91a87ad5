/*
 * Lets the user reorder the saved world clock cities by dragging them, then writes the new order
 * to shared preferences. The city list is built from index lists in the arguments or saved state,
 * or from preferences if those are empty, and the home location is always left out. The Done
 * button rewrites the preferences and calls finish, while Cancel only calls finish. finish either
 * hands control back to the parent WorldClockFragment set through setParentFragment or closes the
 * hosting activity, depending on the wrapper flag.
 */
package com.sonyericsson.organizer.worldclock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sonyericsson.alarm.AbstractSubFragment;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class EditCityListFragment extends AbstractSubFragment implements View.OnCreateContextMenuListener {

    /**
     * Marker meaning no home location is stored, and it is checked before the index is used on
     * CityLoader.mCities.
     */
    public static final int NOT_SET_HOME_LOCATION = 9999;

    public static final String KEY_EDIT_LIST_OF_CITIES = "key_edit_list_of_cities";

    public static final String HOME_LOCATION = "home_location";

    public static final String TAG = "EditCityListFragment";

    public static final String KEY_STARTED_BY_WRAPPER = "key_started_by_wrapper";

    private ArrayList<City> mCities;

    private CityListAdapter mAdapter;

    private SharedPreferences mPref;

    private int mHomeLocationIndex;

    private TouchInterceptor mCityList;

    private boolean mStartedByWrapper;

    private WorldClockFragment mWorldClockFragment = null;

    /**
     * Reorders by taking the item out and putting it back at the target position. For example, in
     * [A,B,C] a drop from 0 to 2 first gives [B,C] and then [B,C,A]. The adapter is backed by
     * mCities, so the change is also what Done saves.
     */
    private final TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
        @Override
        public void drop(int from, int to) {
            City city = mAdapter.getItem(from);
            mAdapter.remove(city);
            mAdapter.insert(city, to);
        }
    };

    /**
     * The integers are indexes into CityLoader.mCities, and onCreateView resolves them there.
     */
    public static EditCityListFragment newInstance(
            ArrayList<Integer> cities, boolean startedByWrapper) {

        EditCityListFragment editListOfCities = new EditCityListFragment();
        Bundle args = new Bundle();
        args.putIntegerArrayList(KEY_EDIT_LIST_OF_CITIES, cities);
        args.putBoolean(KEY_STARTED_BY_WRAPPER, startedByWrapper);
        editListOfCities.setArguments(args);
        return editListOfCities;

    }

    /**
     * An empty list makes onCreateView fall back to the cities stored in preferences.
     */
    public static EditCityListFragment newInstance(
            boolean startedByWrapper) {
        EditCityListFragment editListOfCities = new EditCityListFragment();
        Bundle args = new Bundle();
        ArrayList<Integer> cities = new ArrayList<>();
        args.putIntegerArrayList(KEY_EDIT_LIST_OF_CITIES, cities);
        args.putBoolean(KEY_STARTED_BY_WRAPPER, startedByWrapper);
        editListOfCities.setArguments(args);
        return editListOfCities;

    }

    /**
     * Backed directly by mCities, so adapter edits and mCities stay the same list.
     */
    private class CityListAdapter extends ArrayAdapter<City> {

        public CityListAdapter() {
            super(getActivity(), R.layout.edit_city_list_item, mCities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater i = getActivity().getLayoutInflater();
                v = i.inflate(R.layout.edit_city_list_item, parent, false);
            }

            // Reads mCities rather than getItem, which gives the same city because the adapter
            // shares that list.
            City c = mCities.get(position);

            TextView cityName = (TextView)v.findViewById(R.id.clock_city);
            cityName.setText(c.name);

            Calendar m = Calendar.getInstance(TimeZone.getTimeZone(c.timezoneId));
            // time[0] holds the clock text and time[1] the AM/PM text for the city's time zone.
            String[] time = DateTimeUtils.getTimeString(this.getContext(), m);

            TextView cityTime = (TextView)v.findViewById(R.id.clock_time);
            cityTime.setText(time[0]);

            TextView cityAMPM = (TextView)v.findViewById(R.id.clock_ampm);
            cityAMPM.setText(time[1]);

            TextView date = (TextView)v.findViewById(R.id.clock_date);
            date.setText(DateTimeUtils.getDateString(c.timezoneId));

            // The spoken description joins the four visible texts, and it is only built when
            // accessibility is on.
            if (Organizer.isAccessibilityEnabled()) {
                v.setContentDescription(cityName.getText().toString()
                        + ", " + cityTime.getText().toString()
                        + ", " + cityAMPM.getText().toString()
                        + ", " + date.getText().toString());
            }

            return v;
        }
    }

    /**
     * Reads PREF_COUNT and then the keys PREF_ITEM+"0" up to PREF_ITEM+(count-1), each holding a
     * CityLoader index. It skips the home location and any city already added, so a count of 0
     * leaves mCities empty.
     */
    private void populateCitiesFromPref() {
        int size = mPref.getInt(WorldClockFragment.PREF_COUNT, 0);
        for (int i = 0; i < size; i++) {
            int selectedIndex = mPref.getInt(WorldClockFragment.PREF_ITEM + i, -1);
            if (mHomeLocationIndex != selectedIndex) {
                City city = CityLoader.mCities.get(selectedIndex);
                if (!mCities.contains(city)) {
                    mCities.add(city);
                }
            }
        }
    }

    /**
     * When not started by the wrapper, this relies on setParentFragment having been called,
     * otherwise it only logs a warning and the screen stays open.
     */
    public void finish() {
        if (!mStartedByWrapper) {
            if (mWorldClockFragment != null) {
                mWorldClockFragment.onBackPressed();
            } else {
                Log.w(TAG, ": Parent is null!");
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.world_clock_menu_rearrange;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so this screen shows no options items.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Swaps in the device default inflater before the superclass and the layout use it.
        inflater = Alarms.getDeviceDefaultInflater(getActivity());
        super.onCreateView(inflater, container, savedInstanceState);
        mLifecycleListener.onPostCreateView(this);

        mCities = new ArrayList<>();
        mPref = getActivity().getSharedPreferences(
                WorldClockFragment.PREF_NAME, Activity.MODE_PRIVATE);

        // Every stored index points into CityLoader.mCities, so the catalogue must be loaded
        // before any lookup.
        if (CityLoader.mCities.size() == 0) {
            CityLoader.loadCities(getActivity());
        }

        mHomeLocationIndex = mPref.getInt(HOME_LOCATION, NOT_SET_HOME_LOCATION);
        // Make sure home location is not in the lists of cities
        if (mHomeLocationIndex != NOT_SET_HOME_LOCATION &&
                mCities.contains(CityLoader.mCities.get(mHomeLocationIndex))) {
            mCities.remove(CityLoader.mCities.get(mHomeLocationIndex));
        }

        Bundle args = getArguments();
        if (args != null) {
            mStartedByWrapper = args.getBoolean(KEY_STARTED_BY_WRAPPER, false);
            // The wrapper flag always comes from the arguments, but the city list prefers saved
            // state, so a reorder survives recreation.
            args = (savedInstanceState != null) ? savedInstanceState : args;
            ArrayList<Integer> edited =
                    args.getIntegerArrayList(KEY_EDIT_LIST_OF_CITIES);

            // A null or empty list from either source means nothing was passed in, so the cities
            // come from preferences.
            if (edited == null || edited.isEmpty()) {
                populateCitiesFromPref();
            } else {
                for (int i = 0; i < edited.size(); i++) {
                    City city = CityLoader.mCities.get(edited.get(i));
                    // The home city is not one of the cities to edit.
                    if (!mCities.contains(city) && edited.get(i) != mHomeLocationIndex) {
                        mCities.add(city);
                    }
                }
            }
        } else {
            populateCitiesFromPref();
            mStartedByWrapper = false;
        }

        View gui = inflater.inflate(R.layout.edit_city_list, container, false);
        int drawableId = Alarms.getBackgroundDrawableResource(getActivity().getTheme());
        if (drawableId != 0) {
            gui.setBackgroundResource(drawableId);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && drawableId != 0) {
            gui.setBackgroundResource(drawableId);
        }
        // The custom list view reports drags to mDropListener, which moves items in the adapter.
        mCityList = (TouchInterceptor)gui.findViewById(R.id.edit_city_list);
        mCityList.setOnCreateContextMenuListener(this);
        mCityList.setCacheColorHint(0);
        mCityList.setDropListener(mDropListener);
        // The adapter is created here but only attached in onStart.
        mAdapter = new CityListAdapter();

        Button done = (Button)gui.findViewById(R.id.done_button);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rereads the home index so the value currently in preferences is kept.
                SharedPreferences.Editor editor = mPref.edit();
                mHomeLocationIndex = mPref.getInt(HOME_LOCATION, NOT_SET_HOME_LOCATION);

                // Removes every key in the preference file, including leftover PREF_ITEM keys from
                // a longer earlier list. That is why the home location is put back afterwards.
                editor.clear();
                if (mHomeLocationIndex != NOT_SET_HOME_LOCATION) {
                    editor.putInt(HOME_LOCATION, mHomeLocationIndex);
                }
                int size = mCities.size();
                // With three cities this writes a count of 3 and the keys PREF_ITEM+"0" to
                // PREF_ITEM+"2", in the dragged order, each holding the value City.findInList
                // returns.
                editor.putInt(WorldClockFragment.PREF_COUNT, size);
                for (int i = 0; i < size; i++) {
                    editor.putInt(WorldClockFragment.PREF_ITEM + i, City.findInList(mCities.get(i)));
                }
                // apply writes in the background, so finish can run right away.
                editor.apply();
                finish();
            }
        });

        // Cancel leaves the preferences untouched, and any drag changes exist only in mCities.
        Button cancel = (Button)gui.findViewById(R.id.cancel_button);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        return gui;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up opens the world clock activity with CLEAR_TOP rather than calling finish.
                Intent intent = new Intent();
                intent.setClassName(getActivity().getApplicationContext(),
                        Organizer.WORLD_CLOCK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mAdapter is null if the view was never created, and then nothing is saved and the
        // arguments are used on restore.
        if (mAdapter != null) {
            outState.putIntegerArrayList(KEY_EDIT_LIST_OF_CITIES, saveCities());
        }
        super.onSaveInstanceState(outState);
    };

    @Override
    public void onStart() {
        super.onStart();
        // Attaching the adapter here sets it again on every start.
        mCityList.setAdapter(mAdapter);

    }

    /**
     * Collects each city's order field in the current adapter order. onCreateView reads this list
     * back from saved state as CityLoader indexes.
     */
    public ArrayList<Integer> saveCities() {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            indexes.add(mAdapter.getItem(i).order);
        }

        return indexes;
    }

    /**
     * Needed before finish when the fragment was not started by the wrapper.
     */
    public void setParentFragment(WorldClockFragment fragment) {
        mWorldClockFragment = fragment;
    }
}
