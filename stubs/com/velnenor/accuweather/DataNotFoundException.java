/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): thrown when a location or its weather cannot be had.
 */
package com.velnenor.accuweather;

public class DataNotFoundException extends Exception {
    public DataNotFoundException(String message) {
        super(message);
    }
}
