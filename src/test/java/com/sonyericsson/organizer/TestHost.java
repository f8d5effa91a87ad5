/*
 * Gathers helpers shared by the tests. bindTimerService builds a real TimerService and registers
 * its binder, so that a screen's bind request receives it. close ends a screen at teardown,
 * waitFor polls the main looper until a condition holds, layOut gives a view a fixed phone size,
 * and newProcess and set reset static state by reflection so that a test can start as a fresh
 * process would.
 */
package com.sonyericsson.organizer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import com.sonyericsson.organizer.timer.TimerService;
import com.sonyericsson.organizer.worldclock.CityLoader;
import com.sonyericsson.organizer.worldclock.weather.CustomizationSingleton;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: a bound service hands over its binder.
 */
public final class TestHost {

    /** The binder holds its service weakly; the host keeps it. */
    private static TimerService sTimerService;

    private TestHost() { }

    /**
     * Closes a screen at the end of a test: the timer page listens to layouts, which must not
     * reach the next test.
     */
    public static void close(ActivityController<?> controller) {
        // Controllers that are null or already destroyed are skipped, since some tests close a
        // screen themselves and then start another.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Lets work on background threads deliver to the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Up to 300 rounds of idling and 30 ms of sleep allow about nine seconds; the final
        // assertion fails the test if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // An interrupted sleep is turned into a test failure rather than being ignored.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lays a view out on a phone-sized screen, so that its rows exist. */
    public static <T extends View> T layOut(T view) {
        // Exact 1080 by 1920 measure specs followed by a layout at that size make a list create
        // the views for its visible rows, so getChildAt returns them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /**
     * Starts the world clock and weather anew, as a new process would: they keep their state in
     * static fields.
     */
    public static void newProcess() throws Exception {
        // The city list is emptied before reloading, so cities are not added twice.
        CityLoader.mCities.clear();
        CityLoader.loadCities(RuntimeEnvironment.getApplication());
        set(CustomizationSingleton.class, null, "mInstance", null);
        set(Class.forName(WeatherIcon.class.getName() + "$WeatherIconMapper"), null, "mInstance",
                null);
        // The forecast singleton is kept and its fields reset in place: no last update, no update
        // running and no task.
        WeatherForecast forecast = WeatherForecast.getInstance();
        set(WeatherForecast.class, forecast, "mLastUpdate", 0L);
        set(WeatherForecast.class, forecast, "mIsUpdating", false);
        set(WeatherForecast.class, forecast, "mAsyncTask", null);
        // The four maps are cleared rather than replaced, so every holder of the same map objects
        // sees them empty.
        for (String map : new String[] {"mWeatherCityMap", "mWeatherSetMap", "mCities", "mItemIndices"}) {
            Field field = WeatherForecast.class.getDeclaredField(map);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(forecast)).clear();
        }
    }

    /**
     * Writes a declared field, even a private one; a null object addresses a static field.
     */
    public static void set(Class<?> type, Object object, String name, Object value)
            throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * Builds and creates a real service and registers the binder from onBind for the TimerService
     * component, so later bindService calls receive it; the service is returned so that tests can
     * call it directly.
     */
    public static TimerService bindTimerService() {
        Application app = RuntimeEnvironment.getApplication();
        sTimerService = Robolectric.buildService(TimerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TimerService.class), sTimerService.onBind(null));
        return sTimerService;
    }
}
