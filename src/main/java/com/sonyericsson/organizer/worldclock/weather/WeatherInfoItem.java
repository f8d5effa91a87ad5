/*
 * Holds one weather reading (condition code, temperature, unit flag, uri and text) and carries it
 * across process boundaries as a Parcelable. The private Parcel constructor reads the fields in
 * the exact order writeToParcel writes them, so a change to one must be mirrored in the other.
 * equals and hashCode cover the same four fields, leaving out weatherText.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnenor.accuweather.WeatherInfo;

/**
 * Wrapper for generic weather info data.
 */
public class WeatherInfoItem extends WeatherInfo implements Parcelable {

    public String uri;

    /**
     * -1 marks "no condition". WeatherIcon skips the condition text in the spoken description for
     * it.
     */
    public int condition = -1;

    public String weatherText = "";

    public int currentTemp;

    public boolean isCelsius;

    /**
     * Android uses this to rebuild items, and arrays of items, from a Parcel.
     */
    public static final Parcelable.Creator<WeatherInfoItem> CREATOR =
            new Parcelable.Creator<WeatherInfoItem>() {
        @Override
        public WeatherInfoItem createFromParcel(final Parcel in) {
            return new WeatherInfoItem(in);
        }

        @Override
        public WeatherInfoItem[] newArray(final int size) {
            return new WeatherInfoItem[size];
        }
    };

    public WeatherInfoItem() {
        // EMPTY
    }

    /**
     * Must read in the same order writeToParcel writes: condition, currentTemp, the unit as an
     * int, uri, then weatherText.
     */
    private WeatherInfoItem(final Parcel in) {
        condition = in.readInt();
        currentTemp = in.readInt();
        isCelsius = in.readInt() == 1;
        uri = in.readString();
        weatherText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain
        // WeatherInfoItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        WeatherInfoItem other = (WeatherInfoItem) obj;
        if (condition != other.condition) {
            return false;
        }
        if (currentTemp != other.currentTemp) {
            return false;
        }
        if (isCelsius != other.isCelsius) {
            return false;
        }
        // Two null uris count as equal.
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + condition;
        result = prime * result + currentTemp;
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isCelsius ? 1231 : 1237);
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(condition);
        out.writeInt(currentTemp);
        // A boolean is written as an int, 1 or 0, because the constructor reads it back as
        // readInt() == 1.
        out.writeInt(isCelsius ? 1 : 0);
        out.writeString(uri);
        out.writeString(weatherText);
    }

}
