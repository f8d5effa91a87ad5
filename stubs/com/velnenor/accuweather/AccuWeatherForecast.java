/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the weather of a location key: GET /currentconditions/v1/<key> answers a JSON array
 * whose first object has WeatherIcon, WeatherText, IsDayTime, Temperature.Metric.Value and Link;
 * GET /locations/v1/<key> answers an object with TimeZone.Name, TimeZone.GmtOffset in hours and
 * TimeZone.IsDaylightSaving.
 */
package com.velnenor.accuweather;

import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;

public class AccuWeatherForecast extends AccuWeatherBroker {

    @Override
    public WeatherSet getWeatherData(Resources res, String locationId)
            throws DataNotFoundException {
        try {
            JSONArray conditions = new JSONArray(fetch("/currentconditions/v1/" + locationId
                    + query()));
            if (conditions.length() == 0) {
                throw new DataNotFoundException("No weather for " + locationId);
            }
            JSONObject now = conditions.getJSONObject(0);
            CurrentCondition condition = new CurrentCondition();
            condition.setWeatherType(now.getInt("WeatherIcon"));
            condition.setWeatherText(now.getString("WeatherText"));
            condition.setDaytime(now.getBoolean("IsDayTime"));
            condition.setTemperature((int) Math.round(now.getJSONObject("Temperature")
                    .getJSONObject("Metric").getDouble("Value")));
            WeatherSet set = new WeatherSet();
            set.setWeatherCurrentCondition(condition);
            String link = now.optString("Link", "");
            int query = link.indexOf('?');
            set.setExtendedForecastUrl(query < 0 ? link : link.substring(0, query));

            JSONObject zone = new JSONObject(fetch("/locations/v1/" + locationId + query()))
                    .getJSONObject("TimeZone");
            set.setTimezoneName(zone.getString("Name"));
            set.setCurrentGmtOffset(Math.round(zone.getDouble("GmtOffset") * 3600000));
            set.setDaylightSavingFlag(zone.getBoolean("IsDaylightSaving"));
            return set;
        } catch (JSONException e) {
            throw new DataNotFoundException("Bad weather answer for " + locationId + ": "
                    + e.getMessage());
        }
    }
}
