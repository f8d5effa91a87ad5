/*
 * Inflates a floating add button and sends each click to the fragment currently shown by the
 * Organizer activity. An AlarmClockFragment opens the add-alarm screen, a WorldClockFragment opens
 * add-city, and any other fragment ignores the click.
 */
package com.sonyericsson.organizer;

import android.support.v4.app.Fragment;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.sonyericsson.alarm.AlarmClockFragment;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;

public class FABFrameLayout extends FrameLayout {

    public FABFrameLayout(final Context context, AttributeSet attrs) {
        super(context);
        final View view = inflate(context, R.layout.fab, null);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.addEventButton);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the button's context is the Organizer activity; any other context makes
                // this cast throw a ClassCastException.
                Organizer organizer = (Organizer) view.getContext();
                Fragment currentFragment = organizer.getCurrentFragment();
                if (currentFragment instanceof AlarmClockFragment) {
                    AlarmClockFragment alarmClockFragment = (AlarmClockFragment) currentFragment;
                    alarmClockFragment.showAddAlarm(context);
                } else if (currentFragment instanceof WorldClockFragment) {
                    WorldClockFragment worldClockFragment = (WorldClockFragment) currentFragment;
                    worldClockFragment.showAddCityFragment();
                }
            }
        });
        addView(view);
    }
}
