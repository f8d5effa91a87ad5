/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the weather of a location: the current condition, the forecasts, the forecast page,
 * and the location's time zone with its offset in milliseconds.
 */
package com.velnenor.accuweather;

import java.util.ArrayList;
import java.util.List;

public class WeatherSet {
    private CurrentCondition mCurrentCondition;
    private final List<ForecastCondition> mForecastConditions = new ArrayList<>();
    private String mExtendedForecastUrl = "";
    private boolean mDaylightSaving;
    private long mCurrentGmtOffset;
    private String mTimezoneName;

    public CurrentCondition getWeatherCurrentCondition() {
        return mCurrentCondition;
    }

    public void setWeatherCurrentCondition(CurrentCondition currentCondition) {
        mCurrentCondition = currentCondition;
    }

    public List<ForecastCondition> getWeatherForecastConditions() {
        return mForecastConditions;
    }

    public ForecastCondition getLastWeatherForecastCondition() {
        return mForecastConditions.get(mForecastConditions.size() - 1);
    }

    public String getExtendedForecastUrl() {
        return mExtendedForecastUrl;
    }

    public void setExtendedForecastUrl(String extendedForecastUrl) {
        mExtendedForecastUrl = extendedForecastUrl;
    }

    public boolean isDaylightSaving() {
        return mDaylightSaving;
    }

    public void setDaylightSavingFlag(boolean daylightSaving) {
        mDaylightSaving = daylightSaving;
    }

    public long getCurrentGmtOffset() {
        return mCurrentGmtOffset;
    }

    void setCurrentGmtOffset(long currentGmtOffset) {
        mCurrentGmtOffset = currentGmtOffset;
    }

    public String getTimezoneName() {
        return mTimezoneName;
    }

    void setTimezoneName(String timezoneName) {
        mTimezoneName = timezoneName;
    }
}
