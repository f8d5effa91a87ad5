/*
 * Binds one WeatherClockItem row of the world clock list and routes its touches to the
 * WorldClockClickHandler taken from the bound holder. The handler's delete and move modes decide
 * both which controls are visible and what each tap, long press or drag does. onBindItemView
 * applies the selection highlight, then the city text, then the weather or mode controls, and
 * finally the accessibility description. The row at adapter position 0 is kept out of delete
 * selection, long-press handling and the move handle. Drag feedback from the item touch helper
 * arrives through onItemSelected and onItemClear.
 */
package com.sonyericsson.organizer.worldclock.dataadapter;

import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.alarm.utils.DeleteController;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.City;
import com.sonyericsson.organizer.worldclock.utils.WorldClockClickHandler;
import com.sonyericsson.organizer.worldclock.weather.WeatherClockItem;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;

/**
 * The ViewHolder matching and binding the data in the model (Item Holder) to the View
 */
public class WorldClockItemViewHolder extends ItemAdapter.ItemViewHolder<WorldClockItemHolder>
        implements ItemTouchHelperViewHolder {

    /**
     * Same value WorldClockItemHolder.getItemViewType returns, so the factory inflates this layout
     * for these rows.
     */
    public static final int VIEW_TYPE = R.layout.world_clock_list_item;
    private final FrameLayout mWeatherContainer;
    private final WeatherIcon mWeather;
    private final TextView mCity;
    private final TextView mTime;
    private final TextView mAmPm;
    private final TextView mDate;
    private final TextView mWeatherInfo;
    private final ImageView mHome;
    private final CheckBox mDeleteCheckBox;
    private final ImageView mMoveHandle;

    /**
     * Listeners are attached once here but call getItemHolder() when an event fires, so a recycled
     * view always acts on the item it is currently bound to.
     */
    WorldClockItemViewHolder(View view) {
        super(view);
        mWeatherContainer = (FrameLayout)view.findViewById(R.id.weatherContainer);
        mWeather = (WeatherIcon)view.findViewById(R.id.weather);
        mCity = (TextView)view.findViewById(R.id.clock_city);
        mTime = (TextView)view.findViewById(R.id.clock_time);
        mAmPm = (TextView)view.findViewById(R.id.clock_ampm);
        mDate = (TextView)view.findViewById(R.id.clock_date);
        mWeatherInfo = (TextView)view.findViewById(R.id.weather_info);
        mHome = (ImageView)view.findViewById(R.id.clock_home);
        mDeleteCheckBox = (CheckBox)view.findViewById(R.id.clocksDeleteCheckBox);
        mMoveHandle = (ImageView)view.findViewById(R.id.moveHandle);

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Weather area tap: in delete or move mode, rows other than position 0 are marked with
        // setCitySelected and their checkbox toggled. Otherwise weather details open only when the
        // device reports internet access.
        mWeatherContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorldClockItemHolder itemHolder = getItemHolder();
                WorldClockClickHandler worldClockClickHandler = itemHolder.getWorldClockClickHandler();
                if (isInActionMode()) {
                    final int adapterPosition = getAdapterPosition();
                    if (adapterPosition != 0) {
                        worldClockClickHandler.setCitySelected(adapterPosition,
                                getItemHolder().item.city,
                                false);
                        // Toggling fires the checkbox's change listener, which updates the delete
                        // controller's selection.
                        mDeleteCheckBox.toggle();
                    }
                } else if (Utils.hasInternetAccess(itemView.getContext())) {
                    worldClockClickHandler
                            .showWeather(WeatherForecast.getWeatherInfoItem(itemHolder.item.city), mWeather);
                }
            }
        });

        // Returning false for position 0 or in move mode leaves the long press unconsumed.
        // Otherwise the press opens delete mode with this row's city marked, or closes delete mode
        // if it is already open. Returning true consumes the event.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int adapterPosition = getAdapterPosition();
                if (adapterPosition == 0) {
                    // The first item ignores long clicks
                    return false;
                }
                WorldClockItemHolder itemHolder = getItemHolder();
                WorldClockClickHandler worldClockClickHandler = itemHolder.getWorldClockClickHandler();
                if (worldClockClickHandler.isInMoveMode()) {
                    return false;
                }
                DeleteController deleteController = itemHolder.getWorldClockClickHandler().getDeleteController();
                if (!deleteController.isInDeleteMode()) {
                    worldClockClickHandler.setCitySelected(adapterPosition, itemHolder.item.city, false);
                    // The selection count is cleared before the action mode starts with this row's
                    // item.
                    deleteController.resetItemSelectionCount();
                    deleteController.initActionMode(itemView, getItemHolder().item);
                } else {
                    deleteController.finishActionMode();
                }
                return true;
            }
        });

        // Each checkbox change resets the handler's selectable state, then adds or removes this
        // item from the deletion selection, keyed by layout position rather than adapter position.
        mDeleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
                DeleteController deleteController = worldClockClickHandler.getDeleteController();

                worldClockClickHandler.resetSelectableState();
                //Update the deletion selection depending on whether the checkbox is checked
                deleteController.updateDeletionSelection(isChecked,
                        getLayoutPosition(),
                        getItemHolder().item);
            }
        });

        // A drag starts on ACTION_DOWN on the handle, with no long press needed, and the dragged
        // city is highlighted. Returning false lets the touch continue to other listeners.
        mMoveHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    getItemHolder().getWorldClockClickHandler().getMoveController().startDrag(WorldClockItemViewHolder.this);
                    WeatherClockItem item = getItemHolder().item;
                    getItemHolder().getWorldClockClickHandler().setHighlightedCity(item);
                }
                return false;
            }
        });

        // Row tap: in delete mode it toggles the checkbox for rows other than the first. Outside
        // move mode, and only when not in multi-window, it selects the city. In move mode taps do
        // nothing.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
                final int adapterPosition = getAdapterPosition();
                City city = getItemHolder().item.city;
                if (worldClockClickHandler.isInDeleteMode() && getAdapterPosition() != 0) {
                    worldClockClickHandler.setCitySelected(adapterPosition, city, false);
                    mDeleteCheckBox.toggle();
                } else if (!worldClockClickHandler.isInMoveMode()) {
                    if (!worldClockClickHandler.isInMultiWindow()) {
                        selectCity(adapterPosition, worldClockClickHandler, city);
                    }
                }
            }
        });
    }

    /**
     * Weather text is written only when weatherInfo is non-null, and a null weatherText becomes an
     * empty string. The adapter position is stored under the city's weatherId so forecast lookups
     * can find this row.
     */
    private void bindCity(WeatherClockItem weatherClockItem) {
        mCity.setText(weatherClockItem.city.name);
        mTime.setText(weatherClockItem.time);
        mAmPm.setText(weatherClockItem.ampm);
        mDate.setText(weatherClockItem.date);
        if (weatherClockItem.weatherInfo != null) {
            String weatherText = weatherClockItem.weatherInfo.weatherText;
            mWeatherInfo.setText((weatherText == null) ? "" : weatherText);
        }
        setVisibility(mHome, weatherClockItem.homeLocation);
        //Update the position of the city in the weather forecast.
        WeatherForecast.putItemPosition(getAdapterPosition(), weatherClockItem.city.weatherId);
    }

    /**
     * Returns true in delete or move mode so the caller skips loading weather. Delete mode hides
     * the weather and handle, and shows the checkbox on non-first rows with its state taken from
     * the delete controller. Move mode shows the handle only on non-first rows.
     */
    private boolean bindDeleteOrMove(WeatherClockItem weatherClockItem) {
        WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
        boolean inDeleteOrMoveMode = false;
        if (worldClockClickHandler.isInDeleteMode()) {
            inDeleteOrMoveMode = true;
            setVisibility(mWeather, false);
            setVisibility(mWeatherInfo, false);
            setVisibility(mMoveHandle, false);
            if (getAdapterPosition() != 0) {
                setVisibility(mDeleteCheckBox, true);
                worldClockClickHandler.getDeleteController()
                        .setDeleteSelection(mDeleteCheckBox, weatherClockItem, getLayoutPosition());
            } else {
                setVisibility(mDeleteCheckBox, false);
            }
        } else if (worldClockClickHandler.isInMoveMode()) {
            inDeleteOrMoveMode = true;
            if (getAdapterPosition() != 0) {
                setVisibility(mMoveHandle, true);
            } else {
                setVisibility(mMoveHandle, false);
            }
            setVisibility(mDeleteCheckBox, false);
            setVisibility(mWeather, false);
            setVisibility(mWeatherInfo, false);
        } else {
            setVisibility(mDeleteCheckBox, false);
            setVisibility(mMoveHandle, false);
            setVisibility(mWeather, true);
            setVisibility(mWeatherInfo, true);
        }
        return inDeleteOrMoveMode;
    }

    /**
     * Example: with selected index 2, the row at adapter position 2 gets selected_list_item and
     * the others get deselected_list_item. In delete mode every row gets the deselected drawable.
     */
    private void bindSelectedState(WorldClockItemHolder itemHolder) {
        WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
        // Highlight active city
        int adapterPosition = getAdapterPosition();
        setSelectedBackground(!worldClockClickHandler.isInDeleteMode()
                && adapterPosition == worldClockClickHandler.getSelectedIndex());
        worldClockClickHandler.bindCitySelected(itemView.getRootView(), itemHolder.item.city);
    }

    /**
     * The weather container stays important for accessibility unless normal mode finds no weather
     * info. In that case it and its children are hidden from accessibility services.
     */
    private void bindWeatherOrDelete(WeatherClockItem weatherClockItem) {
        int accessibilityImportance = View.IMPORTANT_FOR_ACCESSIBILITY_YES;
        //If the clocks are in delete mode or move mode the weather shouldn't be shown,
        //otherwise set the weather icon and weather info
        if (!bindDeleteOrMove(weatherClockItem)) {
            //Get weather icon and weather info from WeatherForecast
            weatherClockItem.weatherInfo = WeatherForecast.getWeatherInfoItem(weatherClockItem.city);
            // The fresh lookup is written back into the item, so later calls such as selectCity
            // see whether weather is available.
            mWeather.setWeatherInfo(weatherClockItem.weatherInfo);
            if (weatherClockItem.weatherInfo != null) {
                mWeatherInfo.setText(weatherClockItem.weatherInfo.weatherText);
            } else {
                // A recycled row drops the weather text of the city it showed before.
                mWeatherInfo.setText("");
                accessibilityImportance = View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
            }
        }
        mWeatherContainer.setImportantForAccessibility(accessibilityImportance);
    }

    private boolean isInActionMode() {
        WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
        return worldClockClickHandler.isInDeleteMode() || worldClockClickHandler.isInMoveMode();
    }

    /**
     * Selection needs either a statically loaded city or loaded weather info. Tapping the row that
     * already has the selected index changes nothing. Here setCitySelected gets true, while the
     * delete-mode paths pass false.
     */
    private void selectCity(final int adapterPosition, WorldClockClickHandler worldClockClickHandler, City city) {
        WeatherClockItem item = getItemHolder().item;
        if (item.city.isStaticLoad || item.weatherInfo != null) {
            boolean isDifferentCitySelected = adapterPosition != worldClockClickHandler.getSelectedIndex();
            // Don't allow de-selecting the active city
            if (isDifferentCitySelected) {
                worldClockClickHandler.setCitySelected(adapterPosition, city, true);
                worldClockClickHandler.setHighlightedCity(item);
            }
        }
    }

    private void setBackground(int resId) {
        itemView.setBackgroundResource(resId);
    }

    private void setBackgroundColor(int color) {
        itemView.setBackgroundColor(color);
    }

    private void setSelectedBackground(boolean isSelected) {
        setBackground(isSelected ? R.drawable.selected_list_item : R.drawable.deselected_list_item);
    }

    private void setVisibility(View view, boolean visible) {
        // GONE rather than INVISIBLE, so hidden controls take no space in the row.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The description is built after bindWeatherOrDelete has passed the weather info to mWeather.
     * It reads city, time, am/pm and date, and outside delete and move mode it also appends
     * mWeather's content description.
     */
    @Override
    protected void onBindItemView(WorldClockItemHolder worldClockItemHolder) {
        WeatherClockItem item = worldClockItemHolder.item;
        bindSelectedState(worldClockItemHolder);
        bindCity(item);
        bindWeatherOrDelete(item);
        if (Organizer.isAccessibilityEnabled()) {
            String clockName = item.city.name + ", " + item.time + ", " + item.ampm + ", " + item.date;
            WorldClockClickHandler worldClockClickHandler = getItemHolder().getWorldClockClickHandler();
            final String contentDescription = ((worldClockClickHandler.isInDeleteMode()
                    || worldClockClickHandler.isInMoveMode())) ?
                    clockName :  (clockName + ", " + mWeather.getContentDescription());
            itemView.setContentDescription(contentDescription);
            mMoveHandle.setContentDescription(
                    mMoveHandle.getContext().getString(R.string.accessibility_rearrange_handle));
        }
    }

    @Override
    public void onItemClear() {
        // Color 0 is transparent, so this clears the drag color without restoring the selected or
        // deselected drawable.
        setBackgroundColor(0);
    }

    @Override
    public void onItemSelected() {
        // Colors the row while it is being dragged.
        setBackgroundColor(itemView.getResources().getColor(R.color.moveItemColor));
    }

    /**
     * Builds a view holder by inflating the viewType directly as a layout. The parent supplies the
     * layout params, but attachToRoot is false so the recycler attaches the view itself.
     */
    public static class Factory implements ItemAdapter.ItemViewHolder.Factory {
        private LayoutInflater mLayoutInflater;

        public Factory(LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
        }

        @Override public ItemAdapter.ItemViewHolder<?> createViewHolder(ViewGroup parent, int viewType) {
            return new WorldClockItemViewHolder(mLayoutInflater.inflate(viewType, parent, false));
        }
    }
}
