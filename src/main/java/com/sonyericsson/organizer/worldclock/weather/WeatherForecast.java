package com.sonyericsson.organizer.worldclock.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.City;
import com.sonyericsson.organizer.worldclock.WorldClockItem;
import com.sonyericsson.organizer.worldclock.utils.WorldClockClickHandler;
import com.velnenor.accuweather.AccuWeatherBroker;
import com.velnenor.accuweather.AccuWeatherForecast;
import com.velnenor.accuweather.CurrentCondition;
import com.velnenor.accuweather.DataNotFoundException;
import com.velnenor.accuweather.ForecastCondition;
import com.velnenor.accuweather.WeatherSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

/**
 * Contains basic weather information for a given city.
 */
public class WeatherForecast {

    public static final String CLASS_NAME = WeatherForecast.class.getSimpleName();

    private volatile Context mContext;

    /**
     * Reset to 0 only after a fetch in which at least one city succeeded.
     */
    private static volatile int sIndexOfUpdate = 0;

    private String mCurrentLanguage;

    private SharedPreferences mPreferences;

    private ConcurrentHashMap<Integer, WeatherSet> mWeatherSetMap;

    private AsyncTask<WeatherSet, City, Boolean> mAsyncTask;

    private WeatherSet mWeatherSet;

    private boolean mIsUpdating;

    private volatile static boolean sIsCelsius = true;

    private WorldClockClickHandler mWorldClockClickHandler;

    private City mCity;

    private long mLastUpdate = 0;

    /**
     * Maps a city's weatherId to its list position, so progress updates never read the list
     * itself.
     */
    private HashMap<Integer, Integer> mItemIndices;

    /**
     * All cities in the WorldClock list. The keys are the WeatherIds of the cities.
     */
    private ConcurrentHashMap<Integer, City> mCities;

    /**
     * The WeatherInfoItem for each city. The keys are the WeatherIds of the cities.
     */
    private ConcurrentHashMap<Integer, WeatherInfoItem> mWeatherCityMap;

    private volatile Object mPublishLock;

    /**
     * String constant denoting the value for the current language key stored into
     * mPreferences.
     * {@value} KEY_CURRENT_LANGUAGE constant.
     */
    public static final String KEY_CURRENT_LANGUAGE = "currentLanguage";

    /** String constant denoting the value for the current condition key stored into mPreferences.
     * {@value} KEY_CURRENT_CONDITION constant.
     */
    public static final String KEY_CURRENT_CONDITION = "currentCondition";

    /** String constant denoting the value for the unit format key.
     * {@value} KEY_UNIT_FORMAT constant.
     */
    public static final String KEY_UNIT_FORMAT = "unitFormat";

    /** String constant denoting the value for the city name key stored into mPreferences.
     * {@value} KEY_CITY_NAME constant.
     */
    public static final String KEY_CITY_NAME = "cityName";

    /**
     * String constant denoting the value for the current temperature key stored into
     * mPreferences.
     * {@value} KEY_CURRENT_TEMP constant.
     */
    public static final String KEY_CURRENT_TEMP = "currentTemp";

    /**
     * String constant denoting the value for the weather text key stored into mPreferences.
     * {@value} KEY_WEATHER_TEXT constant.
     */
    public static final String KEY_WEATHER_TEXT = "weatherText";

    /**
     * String constant denoting the value for the forecast key stored into mPreferences.
     * {@value} KEY_FORECAST_URI constant.
     */
    private static final String KEY_FORECAST_URI = "uri";

    /**
     * The key used to mPreferences whether it is daytime or not
     */
    private static final String KEY_IS_DAYTIME = "isDayTime";

    /**
     * Key string constant denoting the GMT time offset stored in mPreferences.
     */
    public static final String KEY_TIME_OFFSET = "timeOffset";

    public static final String KEY_TIMEZONE_NAME = "timezoneName";

    public static final String KEY_DAYLIGHT_SAVING = "daylightSaving";
    /**
     * String constant for latest update value to SharedPreferences.
     */
    public static final String KEY_LAST_UPDATE = "lastUpdate";
    /**
     * String constant denoting the value for the weather forecast key stored into mPreferences.
     * {@value} KEY_WEATHER_FORECAST constant.
     */
    public static final String KEY_WEATHER_FORECAST = "weather_forecast";

    /**
     * String constant denoting that the unit format is celsius.
     * {@value} VALUE_CELSIUS constant.
     */
    public static final String VALUE_CELSIUS = "celsius";

    /** Six hours in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int SIX_HOURS = 21600000;

    /** Twelve hours in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int TWELVE_HOURS = 43200000;

    /** One hour in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int ONE_HOUR = 3600000;

    /** Four hours in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int FOUR_HOURS = 14400000;

    /** Half an hour in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int HALF_HOUR = 1800000;

    /** Two hours in milliseconds.
     * {@value} milliseconds constant.
     */
    public static final int TWO_HOURS = 7200000;

    /**
     * One hour; updateIfNeeded fetches from the network only after this much time has passed since
     * mLastUpdate.
     */
    private static final long UPDATE_FREQUENCY = ONE_HOUR;

    /**
     * Holds the singleton instance.
     */
    private static class WeatherForecastHolder {
        /**
         * Built on the first getInstance call; class initialization guarantees a single instance.
         */
        private static final WeatherForecast INSTANCE = new WeatherForecast();
    }

    /**
     * Creates a new WeatherForecast instance with empty caches.
     */
    private WeatherForecast() {
        mItemIndices = new HashMap<Integer, Integer>();
        mCities = new ConcurrentHashMap<Integer, City>();
        mWeatherCityMap = new ConcurrentHashMap<Integer, WeatherInfoItem>();
        mWeatherSetMap = new ConcurrentHashMap<Integer, WeatherSet>();
        mPublishLock = new Object();
    }

    /**
     * Adds the specified city to the map of
     * ids and cities if it does not currently
     * exist in the map.
     *
     * @param city The city to add if it is not
     *            already in the hash map.
     * @param map The map to add the cities to.
     */
    private void addCityIfNew(City city, ConcurrentHashMap<Integer, City> map) {
        // An existing entry is kept. The first City stored for a weatherId stays the shared object
        // that addWeatherContender hands back.
        boolean isMissing = map.get(city.weatherId) == null;

        if (isMissing) {
            map.put(city.weatherId, city);
        }
    }

    /**
     * Removes the reference to the click handler for this model.
     */
    public static void deInitialize() {
        getInstance().mWorldClockClickHandler = null;
    }

    /**
     * Starts a weather update, or only refreshes the list when no network is available.
     */
    public static void fetch(boolean isNetworkAvailable) {
        // Does nothing until initialize has set a context.
        if (isInitialized()) {
            if (isNetworkAvailable) {
                getInstance().start();
            } else {
                getInstance().notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns the string name that is used as the filename for a particular city's weather data in
     * the SharedPreferences store.
     *
     * @param city City to pull data for.
     * @return String representation of the name to use when accessing the SharedPreferences for
     * weather data for a particular city.
     */
    private String getCityPreferenceName(City city) {
        // Each city gets its own preferences file; for example, weatherId 42 gives
        // "WeatherIcon_42". The name uses WeatherIcon, not this class, so renaming WeatherIcon
        // leaves stored files behind.
        return WeatherIcon.class.getSimpleName() + "_" + city.weatherId;
    }

    private int getCurrentCondition(City city) {
        // -1 is the value markStoredWeatherConditionsAsDirty writes, so a missing set or any
        // failure here stores the city as dirty.
        int conditionType = -1;
        try {
            conditionType = mWeatherSetMap.get(city.weatherId).getWeatherCurrentCondition().getWeatherType();
        } catch (Exception e) {
            conditionType = -1;
        }

        return conditionType;
    }

    /**
     * Returns the current temperature for a given city
     *
     * @param city City to pull data for.
     * @return Temperature for the current city from WeatherForecast
     */
    private int getCurrentTemperature(City city) {
        // Requires a set for the city in mWeatherSetMap; storeWeatherConditions puts it there
        // before calling this.
        return mWeatherSetMap.get(city.weatherId).getWeatherCurrentCondition().getTemperature();
    }

    /**
     * Gets the singleton instance for this class.
     *
     * @return The WeatherForecast Holder.
     */
    public static WeatherForecast getInstance() {
        return WeatherForecastHolder.INSTANCE;
    }

    /**
     * Returns position for City
     * @return Integer position
     */
    public static Integer getPositionForCity(City city) {
        // Returns -1 for a city with no registered position.
        Integer position = getInstance().mItemIndices.get(city.weatherId);

        if (position != null) {
            int currentItem = position.intValue();
            return currentItem;
        }

        return -1;
    }

    private SharedPreferences getPreferenceForCity(City city) {
        return mContext.getSharedPreferences(getCityPreferenceName(city), Context.MODE_PRIVATE);
    }

    /**
     * Returns Info and can be used by the View objects
     *
     * @param city with name and id data
     * @return WeatherInfoItem of the city accociated with the id in city
     */
    public static WeatherInfoItem getWeatherInfoItem(City city) {
        return getInstance().mWeatherCityMap.get(city.weatherId);
    }

    /**
     * Creates and executes the AsyncTask that will retrieve the weather data.
     * It will also publish the weather data progress and feed it as it appears.
     */
    private void getWeatherSetAsync() {
        // Only one run at a time. mIsUpdating is set below and cleared in onPostExecute, when
        // execution is rejected, or when recycle cancels the run.
        if (!isInitialized() || mIsUpdating) {
            return;
        }

        if (!Utils.hasInternetAccess(mContext)) {
            return;
        }

        mIsUpdating = true;

        try {
            // Any earlier task is cancelled before a new one replaces it.
            if (mAsyncTask != null) {
                mAsyncTask.cancel(true);
                mAsyncTask = null;
            }

            mAsyncTask = new AsyncTask<WeatherSet, City, Boolean>() {
                @Override
                protected Boolean doInBackground(WeatherSet... params) {
                    boolean fetchStatus = false;
                    try {

                        boolean useSinaBroker = false;

                        if (AlarmUtil.isOverlayAvailable()) {
                            if (!isInitialized()) {
                                return false;
                            }

                            // With the overlay, this broker is chosen when R.string.region equals
                            // the first entry of R.array.region.
                            useSinaBroker = (mContext.getResources().getString(R.string.region)
                                    .equals(mContext.getResources().getStringArray(R.array.region)[0]));
                        } else {
                            useSinaBroker = CustomizationSingleton.REGION_CN.equals(CustomizationSingleton.getInstance().getRegion(mContext));
                        }

                        // Saves the language before fetching so that
                        // loadStoredWeatherConditionsAll accepts the cache only while the display
                        // language is unchanged.
                        mPreferences.edit().putString(KEY_CURRENT_LANGUAGE, mCurrentLanguage).apply();

                        // Drops all cached sets. A city whose fetch fails has no set afterwards,
                        // so notifyWeatherUpdateFinished skips it.
                        mWeatherSetMap.clear();

                        mLastUpdate = System.currentTimeMillis();

                        AccuWeatherBroker apiProvider;

                        for (City city : mCities.values()) {
                            WeatherSet rawData = null;
                            // Checked for each city so the loop stops once the context is no
                            // longer set.
                            if (!isInitialized()) {
                                return false;
                            }

                            if (useSinaBroker) {
                                apiProvider = new SinaWeatherBroker();
                                rawData = apiProvider
                                        .getWeatherData(mContext.getResources(), city.stringId);
                            } else {
                                apiProvider = new AccuWeatherForecast();
                                rawData = apiProvider.getWeatherData(mContext.getResources(),
                                        "" + city.weatherId);
                            }

                            // After cancellation this city's result is discarded and no progress
                            // is published.
                            if (isCancelled()) {
                                break;
                            }

                            if (apiProvider.isWeatherDataInitialized(rawData)) {
                                // The run counts as successful if at least one city returned
                                // usable data.
                                fetchStatus = true;
                                getPreferenceForCity(city).edit().putLong(
                                        KEY_LAST_UPDATE, mLastUpdate).apply();
                                storeWeatherConditions(city, rawData);
                            } else {
                                if (isInitialized()) {
                                    // A failed city is marked dirty so the next start() forces a
                                    // network fetch through isCurrentConditionDirty.
                                    markStoredWeatherConditionsAsDirty(city);
                                }
                            }
                            // Published for every city, whether it succeeded or failed;
                            // onProgressUpdate handles it on the main thread.
                            publishProgress(city);
                        }
                    } catch (DataNotFoundException e) {
                        // A DataNotFoundException ends the loop for all remaining cities and makes
                        // the result false.
                        Log.w(CLASS_NAME, e.getMessage());
                        fetchStatus = false;
                    }
                    return fetchStatus;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    // On failure the list is redrawn from whatever is cached, through
                    // fetch(false).
                    if (!result) {
                        // Something went wrong, report the problem
                        notifyNetworkError();
                    } else {
                        sIndexOfUpdate = 0;
                    }

                    mIsUpdating = false;
                }

                @Override
                protected void onProgressUpdate(City... values) {
                    City city = values[0];

                    // Cities without a registered position get no item update.
                    Integer itemIndex = mItemIndices.get(city.weatherId);
                    if (itemIndex != null) {
                        notifyWeatherUpdateFinished(itemIndex, city);
                    }
                }

            };

            mAsyncTask.execute((WeatherSet[]) mWeatherSetMap.values().toArray(new WeatherSet[0]));
        } catch (RejectedExecutionException e) {
            // execute throws this when the executor refuses the task. The flag is cleared so a
            // later call can start again.
            Log.w(CLASS_NAME, e.getMessage());
            mIsUpdating = false;
        }
    }

    /**
     * Initializes the WeatherForecast singleton.
     *
     * @param context Context needed for SharedPreferences, etc.
     * @param worldClockClickHandler The ListView adapter to notify about data updates.
     * @return WeatherForecast The WeatherForecast singleton.
     */
    public static WeatherForecast initialize(
            Context context, WorldClockClickHandler worldClockClickHandler) {
        WeatherForecast weather = getInstance();
        // isInitialized depends on this context being non-null.
        weather.mContext = context;
        weather.mWorldClockClickHandler = worldClockClickHandler;

        return weather;
    }

    /**
     * Returns the flag for celsius temperature requests.
     *
     * @return boolean True if celsius is used. Otherwise
     * fahrenheit is used.
     */
    public static boolean isCelsius() {
        return sIsCelsius;
    }

    /**
     * Helper function to determine if any of the city specific data is currently dirty.
     *
     * @return Value denoting the dirty status of any of the city data stored in the SharedPreferences
     * settings.
     */
    private boolean isCurrentConditionDirty() {
        boolean isDirty = false;

        for (City city : mCities.values()) {
            SharedPreferences pref = getPreferenceForCity(city);
            // A city is dirty when its stored condition is missing or -1. One dirty city makes the
            // result true; with no cities the result is false.
            isDirty = pref.getInt(KEY_CURRENT_CONDITION, -1) == -1;

            if (isDirty) {
                break;
            }
        }

        return isDirty;
    }

    public static boolean isInitialized() {
        return getInstance().mContext != null;
    }

    /**
     * Loads the most recently stored weather values from the weather preferences store,
     * or fetches new data if they cannot be loaded.
     */
    private void loadCachedWeather() {
        boolean dataStored = loadStoredWeatherConditionsAll();

        // the update was ok notify the listview of the updates
        if (dataStored) {
            notifyDataSetChanged();
        } else {
            getWeatherSetAsync();
        }
    }

    /**
     * Helper function to lookup all city specific weather conditions.
     *
     * @return Value denoting whether or not the city specific data was able to be loaded
     * properly.
     */
    private boolean loadStoredWeatherConditionsAll() {
        boolean loaded = false;

        // Read on every load, so a locale change since the last save invalidates the cache.
        mCurrentLanguage = Locale.getDefault().getDisplayLanguage();

        String lang = mPreferences.getString(KEY_CURRENT_LANGUAGE, "");

        // A language that was never stored reads as "" and fails this check, forcing a fetch.
        if (!lang.equals(mCurrentLanguage)) {
            return false;
        }

        for (City city : mCities.values()) {
            // Scans every city on each pass and gives up at the first dirty one.
            if (isCurrentConditionDirty()) {
                return false;
            }

            SharedPreferences pref = getPreferenceForCity(city);

            // Integer.MAX_VALUE marks a temperature that was never stored.
            int temp = pref.getInt(KEY_CURRENT_TEMP, Integer.MAX_VALUE);
            if (temp == Integer.MAX_VALUE) {
                return false;
            }

            WeatherSet rawData = new WeatherSet();
            rawData.setWeatherCurrentCondition(new CurrentCondition());
            rawData.getWeatherCurrentCondition().setWeatherType(pref.getInt(KEY_CURRENT_CONDITION, 0));
            // Adds one empty forecast entry; only current-condition fields are restored from
            // preferences.
            rawData.getWeatherForecastConditions().add(new ForecastCondition());
            boolean isDayTime = pref.getBoolean(KEY_IS_DAYTIME, false);
            rawData.getWeatherCurrentCondition().setDaytime(isDayTime);
            rawData.getWeatherCurrentCondition().setTemperature(pref.getInt(KEY_CURRENT_TEMP, 0));
            rawData.setExtendedForecastUrl(pref.getString(KEY_FORECAST_URI, ""));
            rawData.setDaylightSavingFlag(pref.getBoolean(KEY_DAYLIGHT_SAVING, false));
            rawData.getWeatherCurrentCondition().setWeatherText(pref.getString(KEY_WEATHER_TEXT, ""));
            mWeatherSetMap.put(city.weatherId, rawData);
            mWeatherCityMap.put(city.weatherId, extractWeatherInfoItem(rawData));

            loaded = true;
        }
        // With no cities this stays false, so loadCachedWeather falls back to a fetch.
        return loaded;
    }

    /**
     * Marks the stored weather condition of the city as invalid.
     * @param city The city whose stored data is marked dirty.
     */
    private void markStoredWeatherConditionsAsDirty(City city) {
        SharedPreferences.Editor edit = getPreferenceForCity(city).edit();
        edit.putInt(KEY_CURRENT_CONDITION, -1);
        edit.apply();
    }

    /**
     * Notifies the click handler that the whole data set has changed.
     */
    private void notifyDataSetChanged() {
        if (mWorldClockClickHandler != null) {
            mWorldClockClickHandler.notifyDataSetChanged();
        }
    }

    /**
     * Calls notifyItemChanged on view that is attached to this class
     *
     * @param position to change icon on
     * @param itemInfo of the city of which view is changed
     */
    private void notifyItemChanged(int position, WeatherInfoItem itemInfo) {
        if (mWorldClockClickHandler != null) {
            mWorldClockClickHandler.notifyItemChanged(position, itemInfo);
        }
    }

    /**
     * Reports a network error to the {@link WorldClockClickHandler worldclock handler}
     */
    private void notifyNetworkError() {
        // A network error redraws the list with the weather stored before; it never retries the
        // fetch.
        loadStoredWeatherConditionsAll();
        fetch(false);
    }

    /**
     * Calls notifyItemChanged for the list position of the updated city
     *
     * @param position to change icon on
     * @param city value of the city of which view is changed
     */
    private void notifyWeatherUpdateFinished(final int position, City city) {
        WeatherSet set = mWeatherSetMap.get(city.weatherId);
        if (set != null) {
            notifyItemChanged(position, extractWeatherInfoItem(set));
        }
    }

    /**
     * Used to map ArrayList position vs city id as we shouldn't touch ArrayList
     * in background thread because that may be modified by user
     *
     * @param position current position currently in ArrayList
     * @param id for the city that will be found in ArrayList
     */
    public static void putItemPosition(Integer position, Integer id) {
        // The map is keyed by id with the position as value; the parameters come in the opposite
        // order.
        getInstance().mItemIndices.put(id, position);
    }

    /**
     * Cancels the background job and clears the cached weather data.
     */
    private void recycle() {
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        // A cancelled task never reaches onPostExecute, so the flag is cleared here.
        mIsUpdating = false;

        // setTemperaturePreference must be called again before the next update, because
        // getWeatherSetAsync writes to mPreferences.
        mPreferences = null;

        mWeatherSetMap.clear();
    }

    /**
     * Cancels the background job of the singleton and clears its cached data.
     */
    public static void recycleForecast() {
        getInstance().recycle();
    }

    /**
     * Update the temperature format in the weather info items
     *
     * @param isCelsius Flag of whether or not the temperature unit format is in Celsius
     */
    private void refreshTemperatureFormat(boolean isCelsius) {
        Iterator<WeatherInfoItem> iterator = mWeatherCityMap.values().iterator();
        while (iterator.hasNext()) {
            // Existing items are changed in place. Items created later read sIsCelsius in
            // extractWeatherInfoItem.
            iterator.next().isCelsius = isCelsius;
        }
    }

    /**
     * Removes data of the specified city from the weather cache
     *
     * @param city The city to remove data for.
     */
    public static void removeWeatherForCity(City city) {
        WeatherForecast weatherForecast = getInstance();
        // Clears this city from these three maps only; its entry in mWeatherSetMap and its
        // preferences file remain.
        weatherForecast.mWeatherCityMap.remove(city.weatherId);
        weatherForecast.mItemIndices.remove(city.weatherId);
        weatherForecast.mCities.remove(city.weatherId);
    }

    /**
     * This method is used to restore the contenders to the weatherforecast
     * @param itemPos
     * @param city
     * @param weatherInfoItem
     */
    public static void restoreWeatherForCity(Integer itemPos, City city,
                                             WeatherInfoItem weatherInfoItem) {
        WeatherForecast weatherForecast = getInstance();
        // A null item leaves any existing weather entry for the city untouched.
        if (weatherInfoItem != null) {
            weatherForecast.mWeatherCityMap.put(city.weatherId, weatherInfoItem);
        }
        weatherForecast.mItemIndices.put(city.weatherId, itemPos);
        weatherForecast.mCities.put(city.weatherId, city);
    }

    /**
     * Set the temperature format flag
     *
     * @param isCelsius True to set the temperature format to celsius otherwise false
     *            for fahrenheit.
     */
    public static void setCelsiusFormat(boolean isCelsius) {
        // The static flag is set first so that items created from now on match the refreshed ones.
        sIsCelsius = isCelsius;
        getInstance().refreshTemperatureFormat(isCelsius);
    }

    /**
     * Set the weather Preference.
     *
     * @param tempPreference The SharedPreference to set as the preferences to update with new data.
     */
    public static void setTemperaturePreference(SharedPreferences tempPreference) {
        getInstance().mPreferences = tempPreference;
    }

    /**
     * Initiates the weather update process which fetches weather data for the
     * added city either from the network or by accessing a cached version of
     * it.
     */
    private void start() {
        boolean hasMissingData = false;
        // Any dirty city forces a network fetch, regardless of how recent mLastUpdate is.
        if (isCurrentConditionDirty()) {
            hasMissingData = true;
        }

        if (!hasMissingData) {
            updateIfNeeded();
        } else {
            getWeatherSetAsync();
        }
    }

    /**
     * Caches the weather data of the city and stores it in the city's preferences.
     * @param city The city the data belongs to.
     * @param rawData The fetched weather data.
     */
    private void storeWeatherConditions(City city, WeatherSet rawData) {
            // Must come first: getCurrentCondition and getCurrentTemperature read the set back
            // from mWeatherSetMap.
            mWeatherSetMap.put(city.weatherId, rawData);
            SharedPreferences preferences = getPreferenceForCity(city);
            SharedPreferences.Editor edit = preferences.edit();
            edit.putInt(KEY_CURRENT_CONDITION, getCurrentCondition(city));
            edit.putInt(KEY_CURRENT_TEMP, getCurrentTemperature(city));
            edit.putString(KEY_FORECAST_URI, rawData.getExtendedForecastUrl());
            edit.putBoolean(KEY_IS_DAYTIME, rawData.getWeatherCurrentCondition().isDaytime());
            // A broker that gives no time zone, as Sina, leaves the city's own offset and zone.
            boolean hasTimezone = rawData.getTimezoneName() != null;
            if (hasTimezone) {
                // The GMT offset is stored truncated to int.
                edit.putInt(KEY_TIME_OFFSET, (int) rawData.getCurrentGmtOffset());
                edit.putString(KEY_TIMEZONE_NAME, rawData.getTimezoneName());
                edit.putBoolean(KEY_DAYLIGHT_SAVING, rawData.isDaylightSaving());
            }
            edit.putString(KEY_WEATHER_TEXT, rawData.getWeatherCurrentCondition().getWeatherText());
            edit.apply();

            // Updates the shared City from mCities in place, so items holding it through
            // addWeatherContender see the new offset.
            if (hasTimezone) {
                city.rawOffset = (int) rawData.getCurrentGmtOffset();
                city.mIsDaylightSaving = rawData.isDaylightSaving();
            }

            WeatherInfoItem item = extractWeatherInfoItem(rawData);

            mWeatherCityMap.put(city.weatherId, item);
    }

    /**
     * Determines whether or not a network refresh should occur based on the last
     * update.
     */
    private void updateIfNeeded() {
        // if the last update is longer ago than one hour, do a new
        // query
        if (System.currentTimeMillis() > mLastUpdate + UPDATE_FREQUENCY
                && !mIsUpdating) {
            // mLastUpdate starts at 0, so the first check always passes. For example, a last
            // update at 10:00 allows the next fetch after 11:00.
            mLastUpdate = System.currentTimeMillis();
            getWeatherSetAsync();
        } else {
            // Within the hour, or while a fetch is running, stored data is used instead.
            loadCachedWeather();
        }
    }

    /**
     * Records the current display language for the weather data.
     *
     * @param selectedCity Not used.
     * @return WeatherForecast This class to work on the Fluent Interface pattern.
     */
    public WeatherForecast addWeatherContender(WorldClockItem selectedCity) {
        // get the current language once so that we can check later if the
        // language has changed when the stored conditions are loaded.

        mCurrentLanguage = Locale.getDefault().getDisplayLanguage();

        return this;
    }

    /**
     * Adds the specified city to the stored list of cities
     * for weather data
     *
     * @param city The city to add.
     * @return WeatherForecast This class to work on the Fluent Interface pattern.
     */
    public WeatherForecast addWeatherContender(WeatherClockItem city) {
        addCityIfNew(city.city, mCities);
        // Swaps the caller's City for the shared instance. weatherInfo stays null until data for
        // the city exists.
        city.city = mCities.get(city.city.weatherId);
        city.weatherInfo = mWeatherCityMap.get(city.city.weatherId);

        return this;
    }

    /**
     * Helper function to extract all useful data from the WeatherSet data for the
     * WorldClock display.
     *
     * @param weatherSet The WeatherSet to extract data from.
     * @return a WeatherInfoItem with the extracted data
     */
    WeatherInfoItem extractWeatherInfoItem(WeatherSet weatherSet) {
        WeatherInfoItem item = new WeatherInfoItem();
        CurrentCondition currentCondition = weatherSet.getWeatherCurrentCondition();
        // Without a current condition, the condition, temperature and text keep their defaults.
        if (currentCondition != null) {
            item.condition = currentCondition.getWeatherType();
            item.currentTemp = currentCondition.getTemperature();
            item.weatherText = currentCondition.getWeatherText();
        }
        // The forecast URI and unit flag are set even when there is no current condition.
        item.uri = weatherSet.getExtendedForecastUrl();
        item.isCelsius = sIsCelsius;

        return item;
    }
}
