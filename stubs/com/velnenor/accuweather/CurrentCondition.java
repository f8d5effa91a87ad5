/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the weather now: condition code, temperature in degrees Celsius, text, day or night.
 */
package com.velnenor.accuweather;

public class CurrentCondition {
    private int mWeatherType = -1;
    private int mTemperature;
    private String mWeatherText;
    private boolean mDaytime = true;

    public int getWeatherType() {
        return mWeatherType;
    }

    public void setWeatherType(int weatherType) {
        mWeatherType = weatherType;
    }

    public int getTemperature() {
        return mTemperature;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    public String getWeatherText() {
        return mWeatherText;
    }

    public void setWeatherText(String weatherText) {
        mWeatherText = weatherText;
    }

    public boolean isDaytime() {
        return mDaytime;
    }

    public void setDaytime(boolean daytime) {
        mDaytime = daytime;
    }
}
