/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): told the locations a search found.
 */
package com.velnenor.accuweather;

import java.util.List;

public interface WeatherLocationListener {
    void onWeatherLocationUpdateFinished(List<WeatherLocation> locations);

    void onWeatherLocationUpdateFailed();
}
