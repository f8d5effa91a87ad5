package com.sonyericsson.organizer.worldclock.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.BuildCompat;
import android.util.SparseArray;
import android.view.View;

import com.sonyericsson.alarm.LogUtils;
import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.alarm.utils.DeleteController;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.City;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;
import com.sonyericsson.organizer.worldclock.WorldClockListFragment;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockItemHolder;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockMoveController;
import com.sonyericsson.organizer.worldclock.weather.DialogWeatherInfo;
import com.sonyericsson.organizer.worldclock.weather.WeatherClickListener;
import com.sonyericsson.organizer.worldclock.weather.WeatherClockItem;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;
import com.sonyericsson.organizer.worldclock.weather.WeatherInfoItem;

/**
 * This class manages click operations triggered on Recycler view cities.
 */
public class WorldClockClickHandler implements DeleteController.DeleteDelegate<WeatherClockItem> {
    private static final String KEY_SELECTED_ITEM = "selectedClockRecyclerViewListItem";
    private static final LogUtils.Logger LOGGER = new LogUtils.Logger(WorldClockClickHandler.class.getSimpleName());
    /**
     * Index into the adapter's items of the selected city, or -1 when nothing is selected. It is
     * saved and restored through KEY_SELECTED_ITEM.
     */
    private int mCurrentSelection = -1;
    /**
     * Lets bindCitySelected update the map only once until resetSelectableState sets this back to
     * true.
     */
    private boolean mShouldMapCity = true;
    private final WorldClockListFragment mFragment;
    private final ItemAdapter<WorldClockItemHolder> mItemAdapter;
    private final DeleteController<WorldClockListFragment, WorldClockItemHolder, WeatherClockItem> mDeleteController;
    private WorldClockMoveController mWorldClockMoveController;
    private WeatherClockItem mHighlightedClockItem;
    private WorldClockItemHolder mHighlightedCityHolder;

    /**
     * Constructor.
     *
     * @param listFragment     The Fragment.
     * @param worldItemAdapter The item adapter.
     * @param controller       The DeleteController.
     * @param moveController   The move controller object.
     */
    public WorldClockClickHandler(final WorldClockListFragment listFragment,
            final ItemAdapter worldItemAdapter,
            final DeleteController<WorldClockListFragment, WorldClockItemHolder, WeatherClockItem> controller,
            final WorldClockMoveController moveController) {
        mFragment = listFragment;
        mItemAdapter = worldItemAdapter;
        mDeleteController = controller;
        mWorldClockMoveController = moveController;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addItemsBatch(final int positionSelected,
            final SparseArray<WeatherClockItem> restoredItems, final int firstIndex) {
        if (Utils.isFragmentVisible(mFragment)) {
            mFragment.restoreRemovedItems(positionSelected, restoredItems);
            final String quantityString = mFragment.getResources().getQuantityString(
                    R.plurals.citiesRestored, restoredItems.size());
            Utils.showLongSnackbar(mFragment.getView(), quantityString);
            mFragment.smoothScrollTo(firstIndex);
        }
    }

    /**
     * This method updates the selectedCity Map screen.
     *
     * @param view     The parent recycler view.
     * @param cityInfo The current City.
     */
    public void bindCitySelected(final View view, final City cityInfo) {
        // Only the first bind after a reset updates the map. The flag is cleared before posting,
        // so later binds in the same layout pass are skipped.
        if (mShouldMapCity) {
            mShouldMapCity = false;
            final int cityPosition = getSelectedIndex();
            final boolean hasSelection = cityPosition != -1;
            // A saved selection takes priority over the city being bound. cityPosition must still
            // be a valid index here.
            final City cityToMap = hasSelection ? mItemAdapter.getItems().get(cityPosition).item.city
                    : cityInfo;
            // run() on post is always run on UI thread.
            view.post(new Runnable() {
                @Override
                public void run() {
                    setMapCitySelected(cityToMap, hasSelection);
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteItemsBatch(final int positionRemoved,
            final SparseArray<WeatherClockItem> removedItems) {
        if (mFragment != null) {
            mFragment.removeSelectedItems(positionRemoved, removedItems);
        }
    }

    /**
     * @return The delete controller.
     */
    public DeleteController getDeleteController() {
        return mDeleteController;
    }

    /**
     * @return The home city.
     */
    public City getHomeCity() {
        // Item 0 is always the home city. An empty list gives null rather than throwing.
        return !mItemAdapter.getItems().isEmpty() ? mItemAdapter.getItems().get(0).item.city : null;
    }

    /**
     * @return The Home WeatherClockItem.
     */
    public WeatherClockItem getHomeItem() {
        return !mItemAdapter.getItems().isEmpty() ? mItemAdapter.getItems().get(0).item : null;
    }

    /**
     * @return The {@link WorldClockMoveController} object.
     */
    public WorldClockMoveController getMoveController() {
        return mWorldClockMoveController;
    }

    /**
     * @return Current selected item.
     */
    public int getSelectedIndex() {
        return mCurrentSelection;
    }

    /**
     * This method deselects selectedCity item in list and
     * selects the Home city item in the Recycler view.
     */
    public void highlightHomeCity() {
        // Does nothing while the list is empty, because both lookups return null then.
        if (getHomeCity() != null && getHomeItem() != null) {
            setCitySelected(0, getHomeCity(), true);
            setHighlightedCity(getHomeItem());
        }
    }

    /**
     * Check whether the delete mode is active or not.
     *
     * @return True if Delete mode is active and vice versa.
     */
    public boolean isInDeleteMode() {
        return mDeleteController != null && mDeleteController.isInDeleteMode();
    }

    /**
     * Check whether the move mode is active or not.
     *
     * @return True if Move mode is active and vice versa.
     */
    public boolean isInMoveMode() {
        return mWorldClockMoveController.isInMoveMode();
    }

    /**
     * This method returns whether fragment is in multi window or not.
     *
     * @return true if in multi window, false otherwise.
     */
    @TargetApi(24)
    public boolean isInMultiWindow() {
        // The version check must come first, because isInMultiWindowMode only exists from API 24.
        return BuildCompat.isAtLeastN() && mFragment != null && mFragment.getActivity()
                .isInMultiWindowMode();
    }

    /**
     * This method updates the views bound to the adapter.
     */
    public void notifyDataSetChanged() {
        if (Utils.isFragmentVisible(mFragment) && mItemAdapter != null && mItemAdapter.getItemCount() > 0) {
            mItemAdapter.notifyDataSetChanged();
            // With no selection, the map shows the home city.
            if (mCurrentSelection == -1) {
                setMapCitySelected(getHomeCity(), true);
            } else {
                // After the last rows are removed, the selection can reach past the list. It then
                // goes to the last row, e.g. 3 items and selection 4 becomes 2.
                if (mCurrentSelection >= mItemAdapter.getItems().size()) {
                    mCurrentSelection = mItemAdapter.getItems().size() - 1;
                }
                final City cityInfo = mItemAdapter.getItems().get(mCurrentSelection).item.city;
                setMapCitySelected(cityInfo, true);
            }
        }
    }

    /**
     * This method sets the new weather info on the item at the given position
     * and notifies the adapter that this item changed.
     *
     * @param position Position of item to be replaced.
     * @param weatherInfoItem New weather info to be set in city info.
     */
    public void notifyItemChanged(final int position, final WeatherInfoItem weatherInfoItem) {
        // Positions at or beyond the item count are ignored, so a late weather result for a
        // removed row is dropped.
        if (mItemAdapter != null && position < mItemAdapter.getItemCount()) {
            final WeatherClockItem clockItem = mItemAdapter.getItems().get(position).item;
            clockItem.weatherInfo = weatherInfoItem;
            // Runs before the adapter is notified, so the rebind sees this item's updated state.
            mFragment.getCityTime(clockItem);

            // Passing the weather info as a payload asks for a partial rebind of this row only.
            mItemAdapter.notifyItemChanged(position, weatherInfoItem);

            // The map is refreshed only when it currently shows this item: either it is selected,
            // or nothing is selected and the home city is shown.
            if (mCurrentSelection == position) {
                setMapCitySelected(clockItem.city, true);
            } else if (mCurrentSelection == -1) {
                setMapCitySelected(getHomeCity(), true);
            }
        }
    }

    /**
     * This method sets the selectableState for the city to its initial value.
     */
    public void resetSelectableState() {
        mCurrentSelection = -1;
        mShouldMapCity = true;
    }

    /**
     * This method sets the selectableState for the city to initial value
     * if in multi window.
     */
    public void restartSelectableState() {
        //restart selectable state if in multi window
        if (isInMultiWindow()) {
            resetSelectableState();
        }
    }

    /**
     * This method retrieves the previously selected item from the saved state.
     *
     * @param savedInstanceState the saved state bundle.
     */
    public void retrieveSelectedState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // -1 (no selection) when the key was never saved.
            mCurrentSelection = savedInstanceState
                    .getInt(KEY_SELECTED_ITEM, -1);
        } else {
            LOGGER.d("Instance state null: ", "retrieveSelectedState()");
        }
    }

    /**
     * This method saves the current selected list item state.
     *
     * @param instanceState The state bundle.
     */
    public void saveSelectedState(final Bundle instanceState) {
        if (instanceState != null) {
            instanceState.putInt(KEY_SELECTED_ITEM, mCurrentSelection);
        } else {
            LOGGER.d("Instance state null: ", "saveSelectedState()");
        }
    }

    /**
     * Sets the selection state of the highlighted city in the recycler view.
     *
     * @param highlighted Flag to indicate selecting or deselecting the highlighted city.
     */
    public void selectHighlightedCity(final boolean highlighted) {
        if (mHighlightedClockItem != null && mHighlightedCityHolder != null) {
            setCitySelected(mItemAdapter.indexOf(mHighlightedCityHolder),
                    mHighlightedClockItem.city,
                    highlighted);
        }
    }

    /**
     * This method updates the ItemView, and the MapView to the passed position.
     *
     * @param position     The position of the item.
     * @param city         The city.
     * @param boolSelected Flag to indicate selecting of view or deselecting of view.
     */
    public void setCitySelected(final int position, final City city, final boolean boolSelected) {
        // The list row is updated first, then the map.
        setSelected(position, boolSelected);
        setMapCitySelected(city, boolSelected);
    }

    /**
     * This method updates the highlighted city to local storage.
     *
     * @param highlightedItem The item to be highlighted.
     */
    public void setHighlightedCity(final WeatherClockItem highlightedItem) {
        // Uses the same file and key that shouldHighlightHomeCity reads back.
        final SharedPreferences prefs = mFragment.getActivity().getApplicationContext()
                .getSharedPreferences("world_clock_items", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editorHighlighted = prefs.edit();
        editorHighlighted.putInt("highlighted_city",
                (int) highlightedItem.city.weatherId);
        // apply() writes asynchronously and does not report failure.
        editorHighlighted.apply(); //put value to sharePreferences
    }

    /**
     * This method sets {@link WorldClockItemHolder} as current view highlighted.
     *
     * @param highlightedCityHolder The clicked View {@link WorldClockItemHolder}
     */
    public void setHighlightedCityHolder(final WorldClockItemHolder highlightedCityHolder) {
        mHighlightedCityHolder = highlightedCityHolder;
        mHighlightedClockItem = highlightedCityHolder.item;
    }

    /**
     * This method updates the MapView to show the current location on map.
     *
     * @param cityInfo    The city to show.
     * @param setSelected Flag to indicate selecting of map view or highlighting home city.
     */
    public void setMapCitySelected(final City cityInfo, final boolean setSelected) {
        if (Utils.isFragmentVisible(mFragment)) {
            // Without a home city set, no origin is passed.
            final City origin = mFragment.isHomeCitySet() ? getHomeCity() : null;
            // When deselecting, the map falls back to the home city instead of the given one.
            final City destination = setSelected ? cityInfo : getHomeCity();
            ((WorldClockFragment) mFragment.getParentFragment())
                    .showTimeZone(origin, destination);
        }
    }

    /**
     * This method sets/unSets the current city selection.
     *
     * @param position     Adapter position of the ViewHolder of the item.
     * @param boolSelected Selection flag.
     */
    public void setSelected(final int position, final boolean boolSelected) {
        // Both the previously and the newly selected rows are refreshed so the old highlight
        // clears.
        final int lastPosition = mCurrentSelection;
        mCurrentSelection = position;

        mItemAdapter.notifyItemChanged(lastPosition);
        mItemAdapter.notifyItemChanged(mCurrentSelection);
        // deselect if requested
        if (!boolSelected) {
            // The row at position is still notified above, then the selection is cleared.
            mCurrentSelection = -1;
        }
    }

    /**
     * called to determine and highlight the home city.
     * @param homeCity: The default home city.
     */
    public void shouldHighlightHomeCity(final WeatherClockItem homeCity) {
        final int highlightedCityId = mFragment.getActivity().getApplicationContext()
                .getSharedPreferences("world_clock_items", Context.MODE_PRIVATE)
                .getInt("highlighted_city", 0);
        if (homeCity.city.weatherId == highlightedCityId) {
            highlightHomeCity();
        }
    }

    /**
     * Shows the weather info dialog, or launches the forecast if the dialog is hidden.
     *
     * @param item The current city weather info item.
     * @param icon The current city weather icon item (unused).
     */
    public void showWeather(final WeatherInfoItem item, final WeatherIcon icon) {
        final FragmentActivity activity = mFragment.getActivity();
        if (activity != null && item != null) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(activity);
            // The dialog shows by default; only a stored true for WEATHER_HIDE_DIALOG switches to
            // the forecast.
            final boolean shouldShowDialog = !prefs.getBoolean("WEATHER_HIDE_DIALOG", false);

            if (shouldShowDialog) {
                // Uses the platform fragment manager, not the support one.
                DialogWeatherInfo.newInstance(item).show(activity.getFragmentManager(), "DialogWeatherInfo");
            } else {
                WeatherClickListener.launchForecast(activity, item);
            }
        }
    }
}
