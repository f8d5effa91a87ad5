/*
 * A world clock city record that is built from one four-field, "#"-separated line, resolves its
 * display name from a string resource and can be cloned, sorted by localized name and sent through
 * a Parcel. Values come from the cities asset in the order string resource name, timezone id, raw
 * offset and weather id, and updateName then fills name. The static lookups search the map that
 * CityLoader fills, so they find nothing until cities have been loaded. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.sonyericsson.organizer.R;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class City implements Cloneable, Parcelable {
    public static final String DELIMITER = "#";

    private static final int TOTAL_COLUMNS = 4;

    public String name;

    public String timezoneId;

    public int rawOffset;

    public Integer weatherId;

    public String stringId; //name of the string resource holding the city name

    public int order; //the index in the cities list

    public boolean isSelected = false;

    public boolean mIsDaylightSaving = false;

    public boolean isStaticLoad = true;

    /**
     * Compares trimmed names with a Collator for the default locale, fetched on each call, so
     * ordering follows that locale's rules rather than raw character codes.
     */
    public static final Comparator<City> NameComparator = new Comparator<City>() {
        @Override
        public int compare(City object1, City object2) {
            Collator collator = Collator.getInstance(Locale.getDefault());
            return collator.compare(object1.name.trim(), object2.name.trim());
        }
    };

    public City() {
    }

    public City(int weatherId, boolean isStaticLoad) {
        this.weatherId = weatherId;
        this.isStaticLoad = isStaticLoad;
    }

    @Override
    protected City clone() {
        // Shallow copy through Object.clone; because the class implements Cloneable the exception
        // is not raised, so the result is not null in practice.
        City city = null;
        try {
            city = (City)super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return city;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone shifts
     * every later field.
     */
    protected City(Parcel in) {
        name = in.readString();
        timezoneId = in.readString();
        rawOffset = in.readInt();
        weatherId = in.readInt();
        stringId = in.readString();
        order = in.readInt();
        isSelected = in.readByte() != 0;
        isStaticLoad = in.readByte() != 0;
        mIsDaylightSaving = in.readByte() != 0;
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    /**
     * Example: "a#b#5#7" gives stringId "a", timezoneId "b", rawOffset 5 and weatherId 7; any
     * other number of parts returns null, and a non-numeric third or fourth part throws
     * NumberFormatException.
     */
    public static City fromString(String str, Context context) {
        City city = null;
        if (str == null) {
            return city;
        }

        String[] parts= str.split(DELIMITER);
        if (parts.length == TOTAL_COLUMNS) {
            city = new City();
            city.stringId = parts[0];
            city.timezoneId = parts[1];
            city.rawOffset = Integer.parseInt(parts[2]);
            city.weatherId = Integer.parseInt(parts[3]);
            city.updateName(context);
        }
        return city;
    }

    /**
     * Case-insensitive match on name; returns the first hit in HashMap iteration order, or null.
     */
    public static City findCityInListByName(String name) {
        for (City city : CityLoader.mCities.values()) {
            if (city.name.toLowerCase().equals(name.toLowerCase())) {
                return city;
            }
        }
        return null;
    }

    /**
     * Matches on stringId and returns that city's weatherId, or -1 when no loaded city matches.
     */
    public static int findInList(City cityQueried) {
        for (City city : CityLoader.mCities.values()) {
            if (city.stringId.equals(cityQueried.stringId)) {
                return city.weatherId;
            }
        }
        return -1;
    }

    public boolean getSelection() {
        return this.isSelected;
    }

    public void setSelection(boolean selection) {
        this.isSelected = selection;
    }

    /**
     * Reflects on R.string for a static int field named stringId; if the lookup fails, id stays 0,
     * getString(0) throws NotFoundException, which is caught, and name keeps its old value.
     */
    public void updateName(Context context) {
        int id = 0;
        try {
            Field field = R.string.class.getField(stringId);
            id = field.getInt(R.string.class);
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e2) {
            e2.printStackTrace();
        } catch (IllegalArgumentException e3) {
            e3.printStackTrace();
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
        }
        try {
            name = context.getString(id);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Booleans are written as bytes 1 or 0, matching the != 0 checks in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(timezoneId);
        dest.writeInt(rawOffset);
        dest.writeInt(weatherId);
        dest.writeString(stringId);
        dest.writeInt(order);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isStaticLoad ? 1 : 0));
        dest.writeByte((byte) (mIsDaylightSaving ? 1 : 0));
    }
}
