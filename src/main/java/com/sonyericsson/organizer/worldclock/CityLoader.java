/*
 * Loads the cities asset into a static map keyed by weather id and a list kept in file order, and
 * migrates stored world clock preferences to the current cities version. loadCities parses the
 * asset on the first call and only refreshes names afterwards. upgradeCities reads stored city
 * entries as positions in that list, so it depends on loadCities having run first. It rewrites
 * those entries as weather ids, carries over the home city and count, and stamps the version key
 * so the migration is skipped on later runs.
 */
package com.sonyericsson.organizer.worldclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CityLoader {

    /**
     * Preference key for the stored cities version; a missing value reads as 0, which is below
     * CITIES_VERSION_CODE and so triggers an upgrade.
     */
    private static final String CITIES_VERSION = "citiesVersion";

    private static final int CITIES_VERSION_CODE = 1;

    @SuppressLint("UseSparseArrays")
    public static final HashMap<Integer, City> mCities = new HashMap<Integer, City>();

    /**
     * Holds accepted cities in file order; stored preference entries and the home location are
     * indices into this list.
     */
    private static final List<City> mCitiesRustic = new ArrayList<City>();

    /**
     * Caches the given input stream.
     *
     * @param inputStream
     *            The given input stream.
     * @return The cached stream.
     * @throws IOException
     */
    private static InputStream cache(InputStream inputStream) throws IOException {
        InputStream cachedStream = null;
        byte[] byteArrayStream = null;
        // The buffer size is whatever available() reports before reading; the loop repeats read
        // because one call may return fewer bytes than requested.
        int available = inputStream.available();
        byteArrayStream = new byte[available];

        // Read from file, make several attempts if necessary
        int sum = 0;
        while (sum < byteArrayStream.length) {
            sum += inputStream.read(byteArrayStream, sum, byteArrayStream.length - sum);
        }

        cachedStream = new ByteArrayInputStream(byteArrayStream);
        return cachedStream;
    }

    /**
     * Closes a stream if it isn't null.
     *
     * @param stream
     *            Stream to be closed.
     */
    private static void closeStreamIfNeeded(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ignore) {
                // ignore
            }

        }
    }

    /**
     * Loads the cities into {@link #mCities}.
     *
     * @param context
     *            The given context.
     * @throws IOException
     */
    private static void doLoadCities(Context context) throws IOException {
        // Emptied first so reloading does not mix old and new entries in the map.
        mCities.clear();
        AssetManager am = context.getAssets();
        List<String> citiesStrings = new ArrayList<String>();

        InputStream stream = null;
        InputStream cachedStream = null;

        try {
            // The asset holds one city per line and is decoded as UTF-8.
            stream = am.open("cities");
            cachedStream = cache(stream);

            BufferedReader reader = new BufferedReader(new InputStreamReader(cachedStream,
                    "UTF-8"));

            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    citiesStrings.add(line);
                }
            } finally {
                closeStreamIfNeeded(reader);
            }

        } finally {
            closeStreamIfNeeded(stream);
            closeStreamIfNeeded(cachedStream);
        }

        if (citiesStrings.size() > 0) {
            for (int i = 0; i < citiesStrings.size(); i++) {
                City city = City.fromString(citiesStrings.get(i), context);
                if (city != null) {
                    city.order = i;
                    mCities.put(city.weatherId, city);
                    mCitiesRustic.add(city);
                }
            }
        }

    }

    private static SharedPreferences.Editor editCitiesPreferences(SharedPreferences prefs,
            int homeLocation, int count) {
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every key in the file, so each stored entry must be rewritten through this editor
        // before apply or it is lost.
        editor.clear();
        persistCitiesVersion(editor);
        editor.putInt(EditCityListFragment.HOME_LOCATION, homeLocation);
        editor.putInt(WorldClockFragment.PREF_COUNT, count);
        return editor;
    }

    private static SharedPreferences getCitiesPreferences(Context context) {
        return context.getSharedPreferences(WorldClockFragment.PREF_NAME, Context.MODE_PRIVATE);
    }

    private static int getCityTimeOffset(SharedPreferences sharedPreferences) {
        // Returns -1 when the key is absent, which the upgrade treats as a city with no stored
        // time offset.
        return sharedPreferences.getInt(WeatherForecast.KEY_TIME_OFFSET, -1);
    }

    private static int getHomeCityIndex(SharedPreferences prefs) {
        int homeCityIndex = prefs.getInt(EditCityListFragment.HOME_LOCATION, Integer.MIN_VALUE);
        // Translates a stored list index into that city's weatherId; returns MIN_VALUE when
        // nothing is stored or the index reaches past the list.
        return homeCityIndex != Integer.MIN_VALUE && homeCityIndex < staticCitiesLimit() ?
                mCitiesRustic.get(homeCityIndex).weatherId : Integer.MIN_VALUE;
    }

    public static void loadCities(Context context) {
        // Once the map is filled, only names are refreshed so they follow the resources of the
        // given context.
        if (mCities.size() > 0) {
            updateCityNames(context);
        } else {
            try {
                doLoadCities(context);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists the version code of cities.
     *
     * @param prefsEditor
     *            The shared preference editor.
     */
    public static void persistCitiesVersion(SharedPreferences.Editor prefsEditor) {
        // Once this is written, upgradeCities sees no upgrade is needed.
        prefsEditor.putInt(CITIES_VERSION, CITIES_VERSION_CODE);
    }

    private static int staticCitiesLimit() {
        return mCitiesRustic.size();
    }

    private static void updateCityNames(Context context) {
        for (City city : mCities.values()) {
            if (city != null) {
                city.updateName(context);
            }
        }
    }

    /**
     * Upgrades the stored world clock cities to the current cities version.
     *
     * @param context
     *            The current context
     * @return true if cities were upgraded and the last checked city had no stored time offset
     */
    public static boolean upgradeCities(Context context) {
        SharedPreferences sharedPreferences = getCitiesPreferences(context);
        boolean upgradeNeeded = sharedPreferences.getInt(CITIES_VERSION, 0) < CITIES_VERSION_CODE;
        int count = sharedPreferences.getInt(WorldClockFragment.PREF_COUNT, 0);
        // Migration of stored entries runs only when at least one city is stored and the version
        // is old.
        boolean hasWrongCity = count > 0 && upgradeNeeded;
        if (hasWrongCity) {
            List<Integer> mListFixCities = new ArrayList<Integer>(count);

            for (int i = 0; i < count; i++){
                // Each stored entry holds a list index; a missing entry reads as -1.
                int order = sharedPreferences.getInt(WorldClockFragment.PREF_ITEM + i, -1);

                // An index past the loaded list stamps version 1 and returns false without
                // rewriting any entries.
                if (order >= mCitiesRustic.size()){
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(CityLoader.CITIES_VERSION, 1);
                    editor.apply();
                    return false;
                }
                // Entries of -1 are skipped, so fewer ids than count may be queued.
                City city = order != -1 ? mCitiesRustic.get(order) : null;
                if (city != null) {
                    final int weatherId = city.weatherId;
                    // A city is wrong when its WeatherIcon_<weatherId> preferences lack
                    // timeOffset, which defaults to -1.
                    hasWrongCity = getCityTimeOffset(context.getSharedPreferences(WeatherIcon.class
                            .getSimpleName() + "_" + weatherId, Context.MODE_PRIVATE)) == -1;
                    // Every city is queued, so those with an offset are kept as well.
                    mListFixCities.add(mCitiesRustic.get(order).weatherId);
                }
            }

            // Read before the editor clears the file, since clearing would remove the stored home
            // index.
            final int homeLocation = getHomeCityIndex(sharedPreferences);
            SharedPreferences.Editor prefsEditor = editCitiesPreferences(getCitiesPreferences(context),
                    homeLocation, count);
            // hasWrongCity is reassigned on each pass, so the result reflects only the last queued
            // city; if nothing was queued it stays true.
            for (int i = 0, cityQuantity = mListFixCities.size(); i < cityQuantity; i++) {
                int weatherId = mListFixCities.get(i);
                hasWrongCity = getCityTimeOffset(context.getSharedPreferences(
                        WeatherIcon.class.getSimpleName() + "_" + weatherId, Context.MODE_PRIVATE)) == -1;
                // Queued ids fill item_0 onward, one for each stored city.
                prefsEditor.putInt(WorldClockFragment.PREF_ITEM + i, weatherId);
            }
            prefsEditor.apply();

        } else if (upgradeNeeded) {
            final int homeLocation = getHomeCityIndex(getCitiesPreferences(context));
            SharedPreferences.Editor prefsEditor = editCitiesPreferences(getCitiesPreferences(context),
                    homeLocation, count);
            prefsEditor.apply();
        }

        return hasWrongCity;
    }

}
