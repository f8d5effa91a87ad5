/*
 * Runs a location search off the main thread and reports to a WeatherLocationListener: the list on
 * success, the failure callback when there is no list. The autocomplete flag is passed unchanged
 * to the location lookup.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.accuweather.AccuWeatherSearchForLocation;
import com.velnenor.accuweather.DataNotFoundException;
import com.velnenor.accuweather.WeatherLocation;
import com.velnenor.accuweather.WeatherLocationListener;

import java.util.List;

class SearchLocationsAsyncTask extends AsyncTask<String, Void, List<WeatherLocation>> {

    private final WeatherLocationListener mSearchLocationCallback;
    private boolean mIsAutoCompleteSearch = false;
    private Context mContext;

    public SearchLocationsAsyncTask(Context context, WeatherLocationListener listener, boolean isAutoCompleteSearch) {
        mContext = context;
        mSearchLocationCallback = listener;
        mIsAutoCompleteSearch = isAutoCompleteSearch;
    }

    @Override
    protected List<WeatherLocation> doInBackground(String... params) {
        // Only the first parameter is used; a null or empty query skips the lookup and returns
        // null, which becomes a failure.
        String query = params != null && params.length > 0 ? params[0] : null;

        if (query == null || query.length() == 0) {
            return null;
        }

        List<WeatherLocation> locationList = null;
        try {
            AccuWeatherSearchForLocation accuWeatherSearchForLocation = new AccuWeatherSearchForLocation();
            locationList = accuWeatherSearchForLocation.getLocations(mContext.getResources(),
                    query, mIsAutoCompleteSearch);
        } catch (DataNotFoundException ignored) {
        }
        return locationList;
    }

    @Override
    protected void onPostExecute(List<WeatherLocation> weatherLocations) {
        if (weatherLocations != null) {
            mSearchLocationCallback.onWeatherLocationUpdateFinished(weatherLocations);
        } else {
            mSearchLocationCallback.onWeatherLocationUpdateFailed();
        }
    }
}
