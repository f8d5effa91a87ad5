package com.sonyericsson.organizer.stopwatch;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.sonyericsson.organizer.R;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for formatting a time.
 */
final class TimeFormatter {

    private static final int HUNDREDTHS_MOD_DIVIDER = 100;

    private TimeFormatter() {
    }

    /**
     * Returns {@code time} formatted as a content description.
     *
     * @param res The {@link Resources} instance used to get localized strings.
     * @param time Total amount of time in milliseconds that has passed on the clock.
     *
     * @return The content description for the given time.
     */
    static String getContentDescription(@NonNull Resources res, long time) {

        // Only negative durations are rejected. Zero is accepted and reads as zero minutes,
        // seconds and hundredths.
        if (time < 0) {
            throw new IllegalArgumentException("Duration must be greater than zero!");
        }

        // Minutes are not wrapped at 60, so hours fold into the minute count. For example, 125678
        // ms gives 2 minutes, leaving 5678 ms, which is 5 seconds and 678 ms, or 67 hundredths.
        long minutesFraction = TimeUnit.MILLISECONDS.toMinutes(time);
        long secondsFractionTotal = time - TimeUnit.MINUTES.toMillis(minutesFraction);
        long secondsFraction = TimeUnit.MILLISECONDS.toSeconds(secondsFractionTotal);
        // Integer division truncates, so any leftover milliseconds below a hundredth are dropped
        // rather than rounded.
        long hundredthsFraction =
                (secondsFractionTotal - TimeUnit.SECONDS.toMillis(secondsFraction)) / 10;


        return (res.getString(R.string.minutes, Long.toString(minutesFraction))
                + res.getString(R.string.seconds, Long.toString(secondsFraction))
                + res.getString(R.string.hundredths, Long.toString(hundredthsFraction)));
    }

    /**
     * Convert the given milliseconds to a view-ready {@link String} with necessary punctuation.
     * Element 0 = the full time String
     * Element 1 = the number of digits in the hours part, or 0 if there are no hours.
     *
     * @param timeInMillis the time to convert
     * @param includeHundredths If true, the string will show hundredths of a second
     * @param locale The locale used to format digits.
     * @param showZeroHour If true, display hour even when it is zero
     */
    static Pair<String, Integer> getStopwatchString(long timeInMillis,
                                       boolean includeHundredths,
                                       Locale locale,
                                       boolean showZeroHour) {
        // Make sure the time is positive for string formatting.
        if (timeInMillis < 0) {
            timeInMillis = 0;
        }
        // This works in hundredths of a second, and sub-hundredth milliseconds are dropped. For
        // example, 3723450 ms becomes 372345, giving hundredths 45, seconds 3, minutes 2 and hours
        // 1.
        long time = timeInMillis / 10;
        int hundredths = (int) (time % HUNDREDTHS_MOD_DIVIDER);
        time /= 100;
        int seconds = (int) (time % 60);
        time /= 60;
        int minutes = ((int) time) % 60;
        int hours = (int) (time / 60);

        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        StringBuilder timeStringBuilder = new StringBuilder();
        // When showZeroHour is set, a zero hour is drawn as two locale zeros. Otherwise no hour
        // field appears at all.
        if (hours > 0 || showZeroHour) {
            if (hours == 0) {
                // Show 00
                timeStringBuilder.append(numberFormat.format(0));
                timeStringBuilder.append(numberFormat.format(0));
            } else {
                timeStringBuilder.append(numberFormat.format(hours));
            }
            // Do not include the ':' if there are too many hours
            if (hours < 100000) {
                timeStringBuilder.append(':');
            }
        }

        // There are too many hours to show all digits, so don't show any
        if (hours < 100000) {
            // Leading zeros are appended as separate formatted digits, so the padding uses the
            // locale's zero too.
            if (minutes < 10) {
                timeStringBuilder.append(numberFormat.format(0));
            }
            timeStringBuilder.append(numberFormat.format(minutes));
        }

        // There are too many hours to show all digits, so don't show any
        if (hours < 10000) {
            timeStringBuilder.append(':');
            if (seconds < 10) {
                timeStringBuilder.append(numberFormat.format(0));
            }
            timeStringBuilder.append(numberFormat.format(seconds));
        }

        if (includeHundredths && hours < 100) {
            timeStringBuilder.append('.');
            if (hundredths < 10) {
                timeStringBuilder.append(numberFormat.format(0));
            }
            timeStringBuilder.append(numberFormat.format(hundredths));
        }

        // This counts the decimal digits of hours, not the length of the formatted string. It
        // stays 0 when the hour is drawn as "00".
        int hourCount = hours == 0 ? 0 : String.valueOf(hours).length();
        return new Pair<>(timeStringBuilder.toString(), hourCount);
    }

    /**
     * This expects "minutes:seconds.hundredths", for example "2:05.67" gives 120000 + 5000 + 670 =
     * 125670 ms. The fraction counts hundredths, so ".5" means 5 hundredths. Input without ':' or
     * '.' throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    static long parseTimeToMillis(String input) {

        String[] minutesSplit = input.split(":");
        long minuteInMillis = TimeUnit.MINUTES.toMillis(Long.parseLong(minutesSplit[0]));
        String secondsFractionalPart = minutesSplit[1];

        String[] secondsMillis = secondsFractionalPart.split("\\.");

        long seconds = TimeUnit.SECONDS.toMillis(Long.parseLong(secondsMillis[0]));
        long inBetween = Long.parseLong(secondsMillis[1]);

        return minuteInMillis + seconds + inBetween * 10;
    }
}
