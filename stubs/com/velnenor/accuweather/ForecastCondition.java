/*
 * Small working replacement of the AccuWeather client library (outside code, not served by a
 * registry): the forecast of one day, by day and by night.
 */
package com.velnenor.accuweather;

public class ForecastCondition {

    /** High and low temperature of a part of the day. */
    public static class DayPart {
        private int mHighTemperature;
        private int mLowTemperature;

        public void setHighTemperature(int highTemperature) {
            mHighTemperature = highTemperature;
        }

        public void setLowTemperature(int lowTemperature) {
            mLowTemperature = lowTemperature;
        }
    }

    private final DayPart mDaytime = new DayPart();
    private final DayPart mNighttime = new DayPart();

    public DayPart getDaytime() {
        return mDaytime;
    }

    public DayPart getNighttime() {
        return mNighttime;
    }
}
