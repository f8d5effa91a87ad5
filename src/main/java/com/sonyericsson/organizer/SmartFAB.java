/*
 * A floating action button that wires its own click handler to add an item to whichever page the
 * hosting organizer activity is showing.
 */
package com.sonyericsson.organizer;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;

import com.sonyericsson.alarm.AlarmClockFragment;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;

/**
 * The floating action button class. Adds items to the list if not full etc.
 */
public class SmartFAB extends FloatingActionButton {

    /**
     * Constructor
     * @param context The context
     * @param attrs The attributes set
     */
    public SmartFAB(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button must sit inside the organizer activity; any other context makes this
                // cast fail on the first tap.
                final Organizer organizer = (Organizer) context;
                final Fragment currentFragment = organizer.getCurrentFragment();

                // The alarm page adds an alarm unless its list is full, in which case it shows a
                // snackbar. The world clock page opens the add-city screen, and other pages ignore
                // the tap.
                if (currentFragment instanceof AlarmClockFragment) {
                    final AlarmClockFragment fragment = (AlarmClockFragment) currentFragment;
                    if (!fragment.getListFragment().isListFull()) {
                        fragment.getListFragment().addAlarm();
                    } else {
                        fragment.getListFragment().showListFullSnackbar();
                    }
                } else if (currentFragment instanceof WorldClockFragment) {
                    ((WorldClockFragment) currentFragment).showAddCityFragment();
                }
            }
        });
    }
}
