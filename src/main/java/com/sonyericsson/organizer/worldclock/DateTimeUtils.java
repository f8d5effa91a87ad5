/*
 * Formatting helpers for the clock screens. Every date and time goes through format, which builds
 * a new SimpleDateFormat for the given pattern and zone in the default locale on each call, so no
 * formatter is shared between calls. Times follow the device's 12/24-hour setting or the flag
 * passed in, and the am/pm marker is returned as a separate string.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times, dates and numbers formatted for the user's locale.
 */
public final class DateTimeUtils {

    private DateTimeUtils() { }

    /**
     * @return the time of the calendar in its own time zone, and the am/pm marker, which is
     * empty in 24-hour mode.
     */
    public static String[] getTimeString(Context context, Calendar calendar) {
        boolean is24Hour = DateFormat.is24HourFormat(context);
        return new String[] {
                format(is24Hour ? "H:mm" : "h:mm", calendar.getTimeZone(), calendar.getTime()),
                is24Hour ? "" : format("a", calendar.getTimeZone(), calendar.getTime())};
    }

    /** @return the time without am/pm. */
    public static String getOnlyTime(boolean is24Hour, int hourOfDay, int minute) {
        // Uses the device zone and today's date, with the hour and minute replaced.
        return format(is24Hour ? "H:mm" : "h:mm", TimeZone.getDefault(), at(hourOfDay, minute));
    }

    /** @return the am/pm marker, empty in 24-hour mode. */
    public static String getOnlyAmpm(boolean is24Hour, int hourOfDay, int minute) {
        return is24Hour ? "" : format("a", TimeZone.getDefault(), at(hourOfDay, minute));
    }

    /** @return today's date in the zone, in the short form of a list row. */
    public static String getDateString(String timezoneId) {
        return getDateString(timezoneId, System.currentTimeMillis());
    }

    public static String getDateString(String timezoneId, long millis) {
        // getBestDateTimePattern puts the weekday, month and day into the order the locale usually
        // uses.
        return format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEMMMd"),
                TimeZone.getTimeZone(timezoneId), new Date(millis));
    }

    /** @return the full date of today. */
    public static String getCompleteDateString() {
        return format(DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEEMMMMdyyyy"),
                TimeZone.getDefault(), new Date());
    }

    /**
     * @return the city's offset from GMT in two parts, "GMT+" or "GMT-" and the hours and
     * minutes, as "GMT+" "5:30".
     */
    public static String[] getGMTString(City city) {
        int offset = TimeZone.getTimeZone(city.timezoneId).getOffset(System.currentTimeMillis());
        // Example: an offset of +19800000 ms gives 330 minutes, shown as "GMT+" "5:30"; -12600000
        // gives "GMT-" "3:30". The offset includes any daylight saving in force now.
        int minutes = Math.abs(offset) / 60000;
        return new String[] {offset < 0 ? "GMT-" : "GMT+",
                String.format(Locale.getDefault(), "%d:%02d", minutes / 60, minutes % 60)};
    }

    public static String getLocaleFormattedNumber(long number) {
        return getLocaleFormattedNumber(number, Locale.getDefault());
    }

    public static String getLocaleFormattedNumber(long number, Locale locale) {
        NumberFormat format = NumberFormat.getIntegerInstance(locale);
        // Grouping is off, so 12345 prints as "12345", with no separators.
        format.setGroupingUsed(false);
        return format.format(number);
    }

    public static String getLocaleFormattedYear(long millis) {
        // Gives the year of millis in the device zone, in the locale's form.
        return format("y", TimeZone.getDefault(), new Date(millis));
    }

    private static String format(String pattern, TimeZone zone, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(date);
    }

    private static Date at(int hourOfDay, int minute) {
        // Only the hour and minute are set; the date and seconds stay at the current ones, which
        // the H:mm and a patterns do not show.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }
}
