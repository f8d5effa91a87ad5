/*
 * Wraps one WeatherClockItem as a world clock list entry, passing the city's weatherId to the base
 * holder alongside the item. It also carries the click handler that the row's view holder reads
 * when any touch event fires.
 */
package com.sonyericsson.organizer.worldclock.dataadapter;

import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.worldclock.utils.WorldClockClickHandler;
import com.sonyericsson.organizer.worldclock.weather.WeatherClockItem;

/**
 * Adapter Data object for items in the world clock list.
 */
public class WorldClockItemHolder extends ItemAdapter.ItemHolder<WeatherClockItem> {

    private final WorldClockClickHandler mWorldClockClickHandler;

    public WorldClockItemHolder(WeatherClockItem weatherClockItem, WorldClockClickHandler worldClockClickHandler) {
        super(weatherClockItem, weatherClockItem.city.weatherId);
        mWorldClockClickHandler = worldClockClickHandler;
    }

    /**
     * The layout resource id doubles as the view type, because WorldClockItemViewHolder.Factory
     * inflates whatever viewType it receives as a layout.
     */
    @Override
    public int getItemViewType() {
        return R.layout.world_clock_list_item;
    }

    public WorldClockClickHandler getWorldClockClickHandler() {
        return mWorldClockClickHandler;
    }
}
