/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the base of the app's weather items.
 */
package com.velnenor.accuweather;

public class WeatherInfo {
}
