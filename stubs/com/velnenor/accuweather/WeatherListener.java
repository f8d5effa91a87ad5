/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): told how a weather update goes.
 */
package com.velnenor.accuweather;

public interface WeatherListener {
    void onWeatherNetworkError();

    void onWeatherUpdateFailed();

    void onWeatherUpdating();

    void onWeatherUpdateFinished(WeatherInfo info);

    void onWeatherUpdateFinished(WeatherSet set);
}
