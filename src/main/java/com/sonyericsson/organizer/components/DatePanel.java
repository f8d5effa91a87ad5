/*
 * Writes the current date into three text views of a layout: the locale-formatted day of month,
 * the long weekday name, and the long month name followed by the year.
 */
package com.sonyericsson.organizer.components;

import android.view.View;
import android.widget.TextView;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Fills the date panel views with the current date
 */
public class DatePanel {

    /**
     * On update date information
     *
     * @param view The view to pick the dateText from
     */
    public static void updateDatePanel(View view) {
        TextView dayNbr = (TextView)view.findViewById(R.id.day_nbr);
        TextView dayName = (TextView)view.findViewById(R.id.day_name);
        TextView monthYear = (TextView)view.findViewById(R.id.month_year);
        // If any of the three views is missing, none of them is updated.
        if (dayNbr != null && dayName != null && monthYear != null) {
            // Every field comes from this one Calendar, so all parts describe the same instant in
            // the default time zone.
            Calendar now = Calendar.getInstance();
            String nbr = DateTimeUtils.getLocaleFormattedNumber(now.get(Calendar.DAY_OF_MONTH),
                    Locale.getDefault());
            String month = now.getDisplayName(Calendar.MONTH,
                    Calendar.LONG,
                    Locale.getDefault());
            String weekday = now.getDisplayName(Calendar.DAY_OF_WEEK,
                    Calendar.LONG,
                    Locale.getDefault());
            String year = DateTimeUtils.getLocaleFormattedYear(now.getTimeInMillis());
            dayNbr.setText(nbr);
            dayName.setText(weekday);
            // Month and year are joined by one space, in that order, whatever the locale.
            monthYear.setText(month + " " + year);
        }
    }
}
