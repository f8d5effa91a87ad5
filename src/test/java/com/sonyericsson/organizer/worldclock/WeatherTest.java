/*
 * Runs the world clock's weather display end to end under Robolectric against a local
 * WeatherServer that answers from the test resource weather.json. setUp starts that server, writes
 * its address into the system property that the AccuWeatherBroker stub sends every request to, and
 * turns weather on in the world_clock preferences before any activity opens. Each test then opens
 * Organizer on the clock tab, hands the tab a city as the search screen would, and waits until a
 * list row shows the expected temperature. Some tests swap the server's data with serve, read or
 * age fields of the WeatherForecast singleton by reflection, or stop the server to check stored
 * data.
 */
package com.sonyericsson.organizer.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;
import com.sonyericsson.organizer.worldclock.weather.WeatherInfoItem;
import com.sonyericsson.provider.customization.CustomizationProvider;
import com.velnenor.accuweather.AccuWeatherBroker;
import com.velnenor.accuweather.WeatherLocation;
import com.velnenor.accuweather.WeatherLocationListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weatherserver.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Weather ids of cities as the app and the server data use them; LONDON's 1010 also ends the
     * path of the expected forecast page.
     */
    private static final int LONDON = 1010;
    private static final int TOKYO = 1027;
    private static final int BEIJING = 1025;

    private Application mContext;
    private WeatherServer mServer;
    private ActivityController<Organizer> mController;
    private Organizer mOrganizer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        // The server answers from the weather.json resource until serve replaces it with an edited
        // copy.
        mServer = new WeatherServer(getClass().getResource("/weather.json").getPath());
        System.setProperty(AccuWeatherBroker.SERVER_PROPERTY, mServer.getAddress());
        // the user allowed weather data
        mContext.getSharedPreferences("world_clock", 0).edit()
                .putBoolean("weather_forecast", true).commit();
        TestHost.bindTimerService();
    }

    @After
    public void tearDown() {
        TestHost.close(mController);
        mServer.stop();
        // sSettings in the customization stub is static, so clearing it keeps one test's sina
        // setting out of the next; with null, the stub's openFile throws FileNotFoundException.
        CustomizationProvider.setSettings(null);
    }


    /** Only one fetch runs at a time. */
    private static boolean updating() {
        // Tests wait for this to be false before their next step, so that the step's own fetch is
        // not the one refused.
        return (Boolean) forecast("mIsUpdating");
    }

    /**
     * Reads any declared field of the WeatherForecast singleton by name; setAccessible opens
     * private fields, and a missing field becomes an AssertionError, so the test fails at once
     * without a throws clause on every caller.
     */
    private static Object forecast(String name) {
        try {
            Field field = WeatherForecast.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(WeatherForecast.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void start() {
        mController = Robolectric.buildActivity(Organizer.class, new Intent(Alarms.SHOW_CLOCK))
                .setup();
        mOrganizer = mController.get();
    }

    private WorldClockFragment worldClock() {
        return (WorldClockFragment) mOrganizer.getSupportFragmentManager().findFragmentByTag("CLOCKS");
    }

    private void pick(int requestCode, int weatherId, String name) {
        worldClock().onActivityResult(requestCode, Activity.RESULT_OK, new Intent()
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, weatherId)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA_CITY_NAME, name));
        // A pause and resume follow the result, as they do on coming back from the search screen;
        // the tests read the list only after this.
        mController.pause().resume();
    }

    private RecyclerView list() {
        return TestHost.layOut((RecyclerView) mOrganizer.findViewById(R.id.worldClockList));
    }

    /**
     * row is a child index of the laid-out list, so it reaches only rows on screen, 0 being the
     * home city.
     */
    private String temperature(int row) {
        return ((TextView) list().getChildAt(row).findViewById(R.id.current_temp)).getText()
                .toString();
    }


    @Test
    public void citiesShowTheirOwnWeatherInCelsiusOrFahrenheit() throws Exception {
        start();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON, null);
        // Waiting for !updating as well keeps the Tokyo pick below from arriving during London's
        // fetch.
        TestHost.waitFor(() -> "12°".equals(temperature(0)) && !updating());
        // a city without weather yet is fetched at once when no fetch runs
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO, null);
        // London stays at 12° in row 0 and Tokyo shows 20° in row 1, both in Celsius, the default
        // unit.
        TestHost.waitFor(() -> "12°".equals(temperature(0)) && "20°".equals(temperature(1)));
        assertTrue(list().getChildAt(0).findViewById(R.id.weather_icon).isShown());

        ((WorldClockListFragment) worldClock().getChildFragmentManager()
                .findFragmentByTag(WorldClockListFragment.TAG))
                .onItemClicked(new RoboMenuItem(R.id.menu_item_world_clock_f));
        TestHost.waitFor(() -> "53°".equals(temperature(0)) && "68°".equals(temperature(1)));

        // spoken, a condition the table lacks leaves only the temperature
        TestHost.set(Organizer.class, null, "sAccessibilityEnabled", true);
        WeatherInfoItem unknown = new WeatherInfoItem();
        unknown.condition = 999;
        // There is no assertion here: the test passes when updateContentDescription handles
        // condition 999 without throwing.
        new WeatherIcon(mContext, null).updateContentDescription(unknown);
        TestHost.set(Organizer.class, null, "sAccessibilityEnabled", false);
    }

    @Test
    public void dialogOkOpensTheForecastPage() {
        start();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON, null);
        TestHost.waitFor(() -> "12°".equals(temperature(0)));
        list().getChildAt(0).findViewById(R.id.weatherContainer).performClick();
        // Idling runs the work that the click posted, so the dialog has been shown before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is the support-library AlertDialog, so the cast uses that class and not
        // android.app.AlertDialog.
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog
                        .getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity returns null when nothing was started, and the next line then
        // fails with a NullPointerException.
        Intent forecast = shadowOf(mContext).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forecast.getAction());
        assertTrue(forecast.getDataString(), forecast.getDataString().startsWith(
                "http://www.accuweather.com/en/gb/london/current-weather/1010?partner="));
        // The unit is c because this test never switches to Fahrenheit.
        assertTrue(forecast.getDataString().endsWith("&unit=c"));
    }

    @Test
    public void searchListsTheServersLocationsAndAddsOneByName() {
        start();
        List<WeatherLocation> found = new ArrayList<>();
        // The listener gathers what the async search returns; a failed search adds nothing, so the
        // wait below never sees two entries.
        new SearchLocationsAsyncTask(mContext, new WeatherLocationListener() {
            @Override
            public void onWeatherLocationUpdateFinished(List<WeatherLocation> locations) {
                found.addAll(locations);
            }

            @Override
            public void onWeatherLocationUpdateFailed() {
            }
        }, true).execute("lu");
        // The server's data for the query "lu" holds two locations, with Lund in Sweden first.
        TestHost.waitFor(() -> found.size() == 2);
        assertEquals("Lund", found.get(0).name);
        assertEquals("Sweden", found.get(0).country);

        // the search screen lists them, past an entry whose id is no number
        WeatherLocation odd = new WeatherLocation();
        odd.cityId = "x";
        // With the id "x" entry first, found holds three entries while the screen below must show
        // two rows.
        found.add(0, odd);
        FragmentWrapperActivity search = Robolectric.buildActivity(FragmentWrapperActivity.class,
                new Intent(mContext, FragmentWrapperActivity.class).putExtra(
                        FragmentWrapperActivity.KEY_FRAGMENT_TAG, SearchCityFragment.TAG))
                .setup().get();
        ((SearchCityFragment) search.getSupportFragmentManager()
                .findFragmentByTag(SearchCityFragment.TAG)).onWeatherLocationUpdateFinished(found);
        RecyclerView rows = TestHost.layOut((RecyclerView) search.findViewById(R.id.search_list));
        // Three entries give two rows: the entry with a non-numeric id is dropped and Lund becomes
        // the first row.
        assertEquals(2, rows.getChildCount());
        assertEquals("Lund", ((TextView) rows.getChildAt(0).findViewById(R.id.city_name))
                .getText().toString());
        // Removing the odd entry makes found.get(0) Lund again, whose id must parse as an int for
        // the pick.
        found.remove(0);

        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON, null);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK,
                Integer.parseInt(found.get(0).cityId), found.get(0).name);
        TestHost.waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertEquals("Lund", ((TextView) list().getChildAt(1).findViewById(R.id.clock_city))
                .getText().toString());
        // The file name is WeatherIcon_ plus the city's id, as with BEIJING below, so 9001 is
        // Lund's id in the server data; the picked name is stored there as cityName.
        assertEquals("Lund", mContext.getSharedPreferences("WeatherIcon_9001", 0)
                .getString("cityName", null));
    }

    /** The weather server answers from its data file changed as given. */
    private void serve(String from, String to) throws Exception {
        // String.replace changes every occurrence of from, so from must appear only where the
        // change is meant.
        Path changed = Files.createTempFile("weather", ".json");
        Files.write(changed, new String(Files.readAllBytes(Paths.get(getClass()
                .getResource("/weather.json").toURI())), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The old server stops before the new one starts on the changed file, and the property is
        // set again because the new address can differ.
        mServer.stop();
        mServer = new WeatherServer(changed.toString());
        System.setProperty(AccuWeatherBroker.SERVER_PROPERTY, mServer.getAddress());
    }

    /** Comes back to the app an hour after the last fetch. */
    private void anHourLater() throws Exception {
        // 3600001 ms is one hour and one millisecond, just past the hourly limit shown by
        // weatherIsFetchedAtMostHourly, so the resume that follows starts a fetch.
        TestHost.set(WeatherForecast.class, WeatherForecast.getInstance(), "mLastUpdate",
                System.currentTimeMillis() - 3600001);
        mController.pause().resume();
    }

    @Test
    public void sinaRegionFetchesFromSina() throws Exception {
        // The settings must be set and the provider registered at its authority before start.
        CustomizationProvider.setSettings("<settings><setting key=\"server\">sina</setting>"
                + "<setting key=\"other\">1</setting></settings>");
        Robolectric.setupContentProvider(CustomizationProvider.class,
                "com.sonyericsson.provider.customization");
        start();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, BEIJING, null);
        TestHost.waitFor(() -> "25°".equals(temperature(0)) && !updating());
        // Sina gives no time zone: Beijing keeps its own
        assertEquals(-1, mContext.getSharedPreferences("WeatherIcon_" + BEIJING, 0)
                .getInt("timeOffset", -1));

        // an answer with a bad temperature leaves the weather as it was
        serve("\"25\"", "\"warm\"");
        long before = System.currentTimeMillis();
        anHourLater();
        // anHourLater put mLastUpdate an hour before before, so this wait ends only when a fetch
        // after the resume has written a new time.
        TestHost.waitFor(() -> (Long) forecast("mLastUpdate") >= before && !updating());
        assertEquals("25°", temperature(0));
    }

    @Test
    public void storedWeatherIsShownWhenTheFetchFails() throws Exception {
        start();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON, null);
        TestHost.waitFor(() -> "12°".equals(temperature(0)));
        mController.pause().stop().destroy();

        // a new process, and no weather server
        TestHost.newProcess();
        mServer.stop();
        start();
        // With the server stopped, the fetch fails, and London's 12° can come only from what the
        // first run stored.
        TestHost.waitFor(() -> "12°".equals(temperature(0)));
    }

    @Test
    public void weatherIsFetchedAtMostHourly() throws Exception {
        start();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON, null);
        TestHost.waitFor(() -> "12°".equals(temperature(0)) && !updating());
        // London warms up
        serve("12.2", "30");
        mController.pause().resume();
        TestHost.waitFor(() -> !updating());
        // Less than an hour has passed since the first fetch, so the resume brought no new data.
        assertEquals("12°", temperature(0));

        anHourLater();
        // With the last fetch aged past an hour, the resume fetches the changed data and London
        // reads 30°.
        TestHost.waitFor(() -> "30°".equals(temperature(0)));
    }
}
