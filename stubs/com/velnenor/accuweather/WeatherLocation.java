/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): a location of a search, with its location key in cityId.
 */
package com.velnenor.accuweather;

public class WeatherLocation {
    public String cityId;
    public String name;
    public String country;
    public String state;
}
