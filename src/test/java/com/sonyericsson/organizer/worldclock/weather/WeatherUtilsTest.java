/*
 * Checks WeatherUtils.isDefaultCelsius against the app's resources. With the default configuration
 * it gives Celsius; with the Robolectric qualifier mcc310, the United States mobile country code,
 * it gives Fahrenheit.
 */
package com.sonyericsson.organizer.worldclock.weather;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    @Test
    public void celsiusByDefault() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertTrue(WeatherUtils.isDefaultCelsius(res));
    }

    @Test
    @Config(qualifiers = "mcc310")
    public void fahrenheitInTheUnitedStates() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertFalse(WeatherUtils.isDefaultCelsius(res));
    }
}
