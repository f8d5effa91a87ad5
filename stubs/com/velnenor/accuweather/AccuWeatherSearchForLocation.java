/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the locations whose name matches a text: GET /locations/v1/cities/autocomplete or
 * /locations/v1/cities/search with q=<text> answers a JSON array of objects with Key,
 * LocalizedName, Country.LocalizedName and AdministrativeArea.LocalizedName.
 */
package com.velnenor.accuweather;

import android.content.res.Resources;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AccuWeatherSearchForLocation extends AccuWeatherBroker {

    @Override
    public List<WeatherLocation> getLocations(Resources res, String query, boolean autoComplete)
            throws DataNotFoundException {
        try {
            JSONArray found = new JSONArray(fetch("/locations/v1/cities/"
                    + (autoComplete ? "autocomplete" : "search") + query()
                    + "&q=" + Uri.encode(query)));
            List<WeatherLocation> locations = new ArrayList<>();
            for (int i = 0; i < found.length(); i++) {
                JSONObject item = found.getJSONObject(i);
                WeatherLocation location = new WeatherLocation();
                location.cityId = item.getString("Key");
                location.name = item.getString("LocalizedName");
                location.country = item.getJSONObject("Country").getString("LocalizedName");
                JSONObject area = item.optJSONObject("AdministrativeArea");
                location.state = area == null ? "" : area.optString("LocalizedName", "");
                locations.add(location);
            }
            return locations;
        } catch (JSONException e) {
            throw new DataNotFoundException("Bad search answer for " + query + ": "
                    + e.getMessage());
        }
    }
}
