/*
 * Pairs a city with its display time, am/pm marker, date, home flag and weather data so the whole
 * entry can pass through an Android Parcel, and CREATOR rebuilds it with the protected Parcel
 * constructor.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.organizer.worldclock.City;

/**
 * The WeatherClockItem represents a City together with a WeatherInfoItem for weather data.
 */
public class WeatherClockItem implements Parcelable {

    public City city;

    public String time;

    public String ampm;

    public String date;

    public boolean homeLocation = false;

    /**
     * Weather data shown with the city; the public constructors leave it null.
     */
    public WeatherInfoItem weatherInfo;

    public static final Creator<WeatherClockItem> CREATOR = new Creator<WeatherClockItem>() {
        @Override
        public WeatherClockItem createFromParcel(Parcel source) {
            return new WeatherClockItem(source);
        }

        @Override
        public WeatherClockItem[] newArray(int size) {
            return new WeatherClockItem[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other misaligns every later field.
     */
    protected WeatherClockItem(Parcel in) {
        this.city = in.readParcelable(City.class.getClassLoader());
        this.time = in.readString();
        this.ampm = in.readString();
        this.date = in.readString();
        // The home flag travels as one byte: writeToParcel writes 1 for true and 0 for false, and
        // any nonzero byte reads back as true.
        this.homeLocation = in.readByte() != 0;
        this.weatherInfo = in.readParcelable(WeatherInfoItem.class.getClassLoader());
    }

    /**
     * Creates an entry that is not the home location.
     */
    public WeatherClockItem(City city) {
        this(city, false);
    }

    public WeatherClockItem(City city, boolean homeLocation) {
        this.city = city;
        this.homeLocation = homeLocation;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.city, flags);
        dest.writeString(this.time);
        dest.writeString(this.ampm);
        dest.writeString(this.date);
        dest.writeByte(this.homeLocation ? (byte)1 : (byte)0);
        dest.writeParcelable(this.weatherInfo, flags);
    }
}
