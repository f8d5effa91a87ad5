package com.sonyericsson.organizer.worldclock.weather;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.sonyericsson.organizer.R;

/**
 * Weather-specific utility methods.
 */
public class WeatherUtils {

    /**
     * Determines the default temperature unit to use, based on the mobile
     * country code and resources.
     *
     * @param res application resources
     * @return true if Celsius should be used, false for Fahrenheit
     */
    public static boolean isDefaultCelsius(final Resources res) {

        // The listed mobile country codes always use Fahrenheit, whatever the resource default
        // says.
        Configuration conf = res.getConfiguration();

        // See if the MCC (mobile country code) points to a special area:
        switch (conf.mcc) {
        // US (and others)
        case 310:
        case 311:
        case 316:
        case 330:
        case 346:
        case 364:
        case 552:
        case 702: // Belize
            return false;
        default:
            // Any other code, including 0 when none is set, uses the resource default.
            return res.getBoolean(R.bool.celsius_default);
        }
    }

}
