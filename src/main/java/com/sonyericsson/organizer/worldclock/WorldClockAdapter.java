/*
 * Backs a list view of world clock cities. Each WorldClockItem added through addWorldClock gets
 * time, am/pm and date strings, worked out either from its own time zone id or, for cities not
 * statically loaded, from an offset and name stored in that city's SharedPreferences. getView puts
 * those strings, the home marker and weather info into recycled rows through a ViewHolder kept as
 * each row's tag. updateTime recomputes the strings for every item that has a time zone and
 * refreshes the list. removeAllWorldClock recycles the shared weather forecast before clearing the
 * items.
 */
package com.sonyericsson.organizer.worldclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;
import com.sonyericsson.organizer.worldclock.weather.WeatherInfoItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The adapter for list view of world clock's time zones
 */
public class WorldClockAdapter extends BaseAdapter {
    /**
     * The clock items
     */
    private ArrayList<WorldClockItem> mClocks = null;

    /**
     * Represents the invalid selection for zone list view
     */
    private static final int INVALID_SELECTION = -1;

    /**
     * Activity context.
     */
    protected Activity mActivity;
    /**
     * Holds the temperature unit, true for Celsius
     */
    private boolean mIsCelsius;

    /**
     * Creates a new adapter which shows the current date and time for a list of world clock cities.
     * @param activity The activity context.
     */
    public WorldClockAdapter(Activity activity) {
        mActivity = activity;
        mClocks = new ArrayList<WorldClockItem>();
    }

    /**
     * get date and city if set by date setting activity
     */
    private void getDatePreferences(Context context, WorldClockItem clockItem) {
        // Each weather id has its own preferences file, named from the WeatherIcon class name, an
        // underscore and the city's weatherId.
        SharedPreferences cityPreferences = context.getSharedPreferences(WeatherIcon.class.getSimpleName() + "_"
                + clockItem.city.weatherId, Context.MODE_PRIVATE);
        // The default of -1 means no offset was stored; the item's time, date and zone then stay
        // as they were.
        int offset = cityPreferences.getInt(WeatherForecast.KEY_TIME_OFFSET, -1);
        if (offset != -1) {
            // getAvailableIDs takes a raw offset in milliseconds and returns every zone with that
            // offset; the first is used. For example, 3600000 picks the first zone that is one
            // hour ahead of UTC.
            clockItem.city.timezoneId = TimeZone.getAvailableIDs(offset)[0];
            String[] timeAndAm = DateTimeUtils.getTimeString(context, Calendar.getInstance(TimeZone
                    .getTimeZone(TimeZone.getAvailableIDs(offset)[0])));
            clockItem.time = timeAndAm[0];
            clockItem.ampm = timeAndAm[1];
            clockItem.date = DateTimeUtils.getDateString(clockItem.city.timezoneId);
        }
        // A name already set on the item wins; the stored name only fills an empty one, and it
        // falls back to an empty string when none is stored.
        if (TextUtils.isEmpty(clockItem.city.name)) {
            clockItem.city.name = cityPreferences.getString(WeatherForecast.KEY_CITY_NAME, "");
        }
    }

    /**
     * Statically loaded cities format the time directly from their zone id, while others go
     * through the per-city preferences. The item then gets this adapter as parent and a weather
     * fetch is requested before the item is added and the list is told to redraw.
     */
    public void addWorldClock(Context context, WorldClockItem clockItem) {
        if (mClocks == null) {
            mClocks = new ArrayList<WorldClockItem>();
        }
        if (clockItem.city.isStaticLoad) {
            String[] timeAndAm = DateTimeUtils.getTimeString(context, Calendar.getInstance(TimeZone
                    .getTimeZone(clockItem.city.timezoneId)));
            clockItem.time = timeAndAm[0];
            clockItem.ampm = timeAndAm[1];
            clockItem.date = DateTimeUtils.getDateString(clockItem.city.timezoneId);
        } else {
            getDatePreferences(context, clockItem);
        }
        clockItem.parent = this;
        WeatherForecast.fetch(false);
        mClocks.add(clockItem);
        notifyDataSetChanged();
    }

    /**
     * Compares names ignoring case and returns the index of the first match, or -1 when no clock
     * matches.
     */
    public int getCityPosition(String city) {
        int found = INVALID_SELECTION;
        for (int i = 0; i < mClocks.size(); i++) {
            if (mClocks.get(i).city.name.equalsIgnoreCase(city)) {
                found = i;
                break;
            }
        }
        return found;
    }

    public ArrayList<WorldClockItem> getClocks() {
        return mClocks;
    }

    @Override
    public int getCount() {
        return mClocks != null ? mClocks.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position shifted down by one as a boxed Integer rather than the clock item;
        // position 3 gives 2.
        return position - 1;
    }

    @Override
    public long getItemId(int position) {
        return position - 1;
    }

    /**
     * Maps each clock's city to the index that City.findInList reports, keeping the adapter's
     * order.
     */
    public ArrayList<Integer> getItemIndexes() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < getCount(); i++) {
            list.add(City.findInList(mClocks.get(i).city));
        }
        return list;
    }

    /**
     * Return if the temperature format is CELCIUS or Fahrenheit
     * @return true if CELCIUS else if Fahrenheit
     */
    public boolean getTemperatureFormat() {
        return mIsCelsius;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated without a parent, which is why the lint warning is suppressed.
        // Its child views are looked up once and cached in the holder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mActivity.getLayoutInflater().inflate(R.layout.world_clock_list_item, null);
            holder.weather = (WeatherIcon) convertView.findViewById(R.id.weather);
            holder.city = (TextView) convertView.findViewById(R.id.clock_city);
            holder.time = (TextView) convertView.findViewById(R.id.clock_time);
            holder.ampm = (TextView) convertView.findViewById(R.id.clock_ampm);
            holder.date = (TextView) convertView.findViewById(R.id.clock_date);
            holder.home = (ImageView) convertView.findViewById(R.id.clock_home);
        } else {
            // A recycled row already carries its holder, because the tag is set at the end of
            // every bind.
            holder = (ViewHolder) convertView.getTag();
        }
        WorldClockItem item = mClocks.get(position);
        holder.city.setText(item.city.name);
        // Items that are not statically loaded re-read their preferences on every bind, so a newly
        // stored offset or name shows on the next redraw.
        if (!item.city.isStaticLoad) {
            getDatePreferences(parent.getContext(), item);
        }
        holder.time.setText(item.time);
        holder.ampm.setText(item.ampm);
        holder.date.setText(item.date);
        holder.home.setVisibility(item.homeLocation ? View.VISIBLE : View.GONE);
        holder.weather.setWeatherInfo((WeatherInfoItem)item.weatherInfo);
        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Returns true as soon as any clock is marked as the home location, and false for an empty
     * list.
     */
    public boolean isHomeLocationSet() {
        boolean found = false;
        for (int i = 0; i < mClocks.size(); i++) {
            if (mClocks.get(i).homeLocation) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void recycleWeather() {
        WeatherForecast.recycleForecast();
    }

    /**
     * With isRefresh false the items are still cleared, but the attached list is not notified of
     * the change.
     */
    public void removeAllWorldClock(boolean isRefresh) {
        recycleWeather();
        mClocks.clear();
        if (isRefresh) {
            notifyDataSetChanged();
        }
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Sets the temperature format. If the flag is true, Celsius is used, otherwise Fahrenheit.
     * @param isCelsius flag is celcius
     */
    public void setTemperatureFormat(boolean isCelsius) {
        mIsCelsius = isCelsius;
        notifyDataSetChanged();
    }

    /**
     * Items with a null time zone id keep their previous strings. A single notification after the
     * loop redraws all rows at once.
     */
    public void updateTime(Context context) {
        for (int i = 0; i < mClocks.size(); i++) {
            if (mClocks.get(i).city.timezoneId != null) {
                String[] timeAndAm = DateTimeUtils.getTimeString(context, Calendar.getInstance(TimeZone
                        .getTimeZone(mClocks.get(i).city.timezoneId)));
                mClocks.get(i).time = timeAndAm[0];
                mClocks.get(i).ampm = timeAndAm[1];
                mClocks.get(i).date = DateTimeUtils.getDateString(mClocks.get(i).city.timezoneId);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The ViewHolder used for storing the view items.
     */
    private static class ViewHolder {
        /**
         * Weather icon image view
         */
        WeatherIcon weather;

        /**
         * The city name text view.
         */
        TextView city;

        /**
         * The time text view
         */
        TextView time;

        /**
         * The a.m./p.m. label.
         */
        TextView ampm;

        /**
         * The date text view.
         */
        TextView date;

        /**
         * The home city view.
         */
        ImageView home;
    }
}
