package com.sonyericsson.organizer.worldclock;

import com.velnenor.accuweather.WeatherInfo;
import com.velnenor.accuweather.WeatherListener;
import com.velnenor.accuweather.WeatherSet;

/**
 * This class mostly hold cached localized time for locations.
 */
public class WorldClockItem implements WeatherListener {
    boolean homeLocation = false;
    City city;
    String date;
    String time;
    String ampm;

    WorldClockAdapter parent;
    WeatherInfo weatherInfo;

    /**
     * This is to create item
     * @param city is a city
     */
    public WorldClockItem(City city) {
        this(city, false);
    }

    /**
     * This is to create item
     *
     * @param city is a city
     * @param homeLocation is our home location
     */
    public WorldClockItem(City city, boolean homeLocation) {
        super();
        this.city = city;
        this.homeLocation = homeLocation;
    }

    /**
     * Returns the city for this item
     *
     * @return city
     */
    public City getCity() {
        return city;
    }

    /**
     * Cached weather is cleared and the list refreshed only if some was held, so repeated errors
     * cause no extra refresh. parent must be set before any weather callback arrives.
     */
    @Override
    public void onWeatherNetworkError() {
        if (weatherInfo != null) {
            weatherInfo = null;
            parent.notifyDataSetChanged();
        }
    }

    @Override
    public void onWeatherUpdateFailed() {
        // Same rule as a network error: stale weather is dropped, and the adapter is told only
        // when something changed.
        if (weatherInfo != null) {
            weatherInfo = null;
            parent.notifyDataSetChanged();
        }
    }

    @Override
    public void onWeatherUpdating() {
        // Do nothing here
    }

    @Override
    public void onWeatherUpdateFinished(WeatherInfo info) {
        // Always refreshes the adapter, even when info is null or equals the cached value.
        weatherInfo = info;
        parent.notifyDataSetChanged();
    }

    @Override
    public void onWeatherUpdateFinished(WeatherSet weatherSet) {
        // Do nothing here
    }
}
