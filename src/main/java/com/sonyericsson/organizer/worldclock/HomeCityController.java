package com.sonyericsson.organizer.worldclock;

import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.alarm.EmptyViewController;

import java.util.ArrayList;

/**
 * Figures out if there is any cities added to the list view of cities
 * to control the visibility of the "add city" layout shown when no
 * city is added.
 */
public class HomeCityController extends EmptyViewController {

    // Decides when the tap to add city text is shown
    private static final int TAP_TO_ADD_VISIBILITY_THRESHOLD = 1;

    private final View mAddCities;

    /**
     * Starts as false, so the add-cities view is left unchanged until the list first holds exactly
     * one item.
     */
    private boolean mHasOnlyHome;

    /**
     * See EmptyViewController parent class constructor javadoc.
     * Just an added argument is mAddCities view which is the layout shown
     * to tell the user to add a city when only the home city is added.
     */
    public HomeCityController(ViewGroup mainView, View contentView, View addHome,
            View addCities) {
        super(mainView, contentView, addHome);

        mAddCities = addCities;

    }

    private void setViewVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the add cities view when only the home city is in the list,
     * then updates the empty state from whether the list is empty.
     */
    public void setEmpty(ArrayList itemHolders) {
        // A single item is treated as the home city on its own. This shows the hint to add more
        // cities.
        boolean hasOnlyHome = itemHolders.size() == TAP_TO_ADD_VISIBILITY_THRESHOLD;

        // Visibility is changed only when the state flips, so repeated calls with the same count
        // do nothing.
        if (mHasOnlyHome != hasOnlyHome) {
            mHasOnlyHome = hasOnlyHome;
            setViewVisible(mAddCities, mHasOnlyHome);
        }

        setEmpty(itemHolders.isEmpty());
    }
}
