/*
 * Drives the world clock tab of Organizer under Robolectric and checks both the rows it shows and
 * what it keeps in the world_clock_items preferences. setUp opens the tab with SHOW_CLOCK for
 * every test. Cities reach the tab as a search-screen result through pick, as ADD_CLOCK and
 * DELETE_CLOCK broadcasts, or in a launch intent. The assertions show the stored keys:
 * home_location for the home city, count for the other cities, item_0 onward for their ids in list
 * order after the home city, and citiesVersion. Most steps idle the main looper so that posted
 * work and broadcasts finish before the test reads the list or the preferences.
 */
package com.sonyericsson.organizer.worldclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.TestHost;
import com.sonyericsson.organizer.worldclock.utils.WorldClockMoveDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class WorldClockTest {

    /**
     * Weather ids of cities as the app's city data uses them.
     */
    private static final int LONDON = 1010;
    private static final int TOKYO = 1027;
    private static final int NEW_YORK = 1005;
    private static final int PARIS = 1011;

    private Application mContext;
    private ActivityController<Organizer> mController;
    private Organizer mOrganizer;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        TestHost.newProcess();
        TestHost.bindTimerService();
        start(new Intent(Alarms.SHOW_CLOCK));
    }

    private void start(Intent intent) {
        mController = Robolectric.buildActivity(Organizer.class, intent).setup();
        mOrganizer = mController.get();
        // Idling runs the work posted during start, so the list is filled before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WorldClockFragment worldClock() {
        return (WorldClockFragment) mOrganizer.getSupportFragmentManager().findFragmentByTag("CLOCKS");
    }

    /** What the city search returns to the tab. */
    private void pick(int requestCode, int weatherId) {
        worldClock().onActivityResult(requestCode, Activity.RESULT_OK,
                new Intent().putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, weatherId));
        // As in the app's flow, a pause and resume follow the result from the search screen, and
        // idling lets the tab's reload finish.
        mController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return TestHost.layOut((RecyclerView) mOrganizer.findViewById(R.id.worldClockList));
    }

    private String text(int row, int id) {
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private SharedPreferences stored() {
        return mContext.getSharedPreferences("world_clock_items", Context.MODE_PRIVATE);
    }

    private void broadcast(String action, String city) {
        // The city goes by name in EXTRA_CITY; idling delivers the broadcast to the registered
        // receiver before the caller checks.
        mContext.sendBroadcast(new Intent(action).putExtra(WorldClockListFragment.EXTRA_CITY, city));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TestHost.close(mController);
    }

    @Test
    public void freshStartShowsTheEmptyView() {
        assertEquals(View.VISIBLE, mOrganizer.findViewById(R.id.clocksEmptyView).getVisibility());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void homeAndAddedCitiesShowTheirOwnTimes() {
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, NEW_YORK);
        // Three rows give a count of 2: count holds only the cities after the home city, whose id
        // is in home_location.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("London", text(0, R.id.clock_city));
        assertEquals("Tokyo", text(1, R.id.clock_city));
        assertNotEquals(text(0, R.id.clock_time) + text(0, R.id.clock_date),
                text(1, R.id.clock_time) + text(1, R.id.clock_date));
        assertEquals(LONDON, stored().getInt("home_location", 0));
        assertEquals(2, stored().getInt("count", 0));

        // a city already in the list is not added again
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO);
        // Three rows before the repeated pick and three after it.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void selectingACityShowsItsOffsetFromHome() {
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO);
        list().getChildAt(1).performClick();
        TextView offset = (TextView) mOrganizer.findViewById(R.id.city_utc);
        // Tokyo is shown nine hours ahead of London, with the sign written in front of the hours
        // string.
        assertEquals("+" + mContext.getString(R.string.hours, 9), offset.getText().toString());
    }

    @Test
    public void addAndDeleteClockIntentsAreStored() {
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        // Names match regardless of case: "tokyo" adds Tokyo, and DELETE_CLOCK with "Tokyo" below
        // removes it.
        broadcast("com.android.deskclock.action.ADD_CLOCK", "tokyo");
        broadcast("com.android.deskclock.action.ADD_CLOCK", "Paris");
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(TOKYO, (int) City.findCityInListByName("tokyo").weatherId);
        broadcast("com.android.deskclock.action.DELETE_CLOCK", "Tokyo");
        // Tokyo and Paris made count 2, and deleting Tokyo leaves 1.
        assertEquals(1, stored().getInt("count", 0));
        // the home city stays, and so does what is stored
        broadcast("com.android.deskclock.action.DELETE_CLOCK", "London");
        assertEquals(1, stored().getInt("count", 0));
        // Paris moves up to item_0 once Tokyo is gone.
        assertEquals(PARIS, stored().getInt("item_0", -1));

        mController.pause().stop().destroy();
        start(new Intent(Alarms.SHOW_CLOCK));
        // The tab is rebuilt from stored data: London as home plus Paris, two rows.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void launchIntentAddsItsCityOnce() {
        // The activity from setUp is destroyed first, so the launch intent starts the only one.
        mController.pause().stop().destroy();
        start(new Intent("com.android.deskclock.action.ADD_CLOCK")
                .setClassName(mContext, "com.sonyericsson.organizer.Organizer_WorldClock")
                .putExtra(WorldClockListFragment.EXTRA_CITY, "Tokyo"));
        assertEquals(1, stored().getInt("count", 0));
        broadcast("com.android.deskclock.action.DELETE_CLOCK", "Tokyo");
        // The resume sees the same launch intent again; a count of 0 afterwards shows Tokyo was
        // not added a second time.
        mController.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, stored().getInt("count", 0));
    }

    private WorldClockListFragment listFragment() {
        return (WorldClockListFragment) worldClock().getChildFragmentManager()
                .findFragmentByTag(WorldClockListFragment.TAG);
    }

    @Test
    public void deletedCityComesBackWithUndo() {
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, NEW_YORK);
        worldClock().getView().findViewById(R.id.menuButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // The delete item is chosen through the popup's listener rather than by clicking a menu
        // view.
        shadowOf(menu).getOnMenuItemClickListener()
                .onMenuItemClick(menu.getMenu().findItem(R.id.menu_item_world_clock_delete));
        // Row 1 is Tokyo; its checkbox marks it for deletion.
        list().getChildAt(1).findViewById(R.id.clocksDeleteCheckBox).performClick();
        mOrganizer.findViewById(R.id.menuDeleteClocks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list().getAdapter().getItemCount());
        // The deletion is stored at once: count drops from 2 to 1 before any undo.
        assertEquals(1, stored().getInt("count", 0));

        // The snackbar action is the undo; pressing it restores Tokyo in the rows and in the
        // preferences.
        mOrganizer.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(2, stored().getInt("count", 0));
    }

    @Test
    public void movedCityKeepsItsNewPlace() {
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, TOKYO);
        pick(FragmentWrapperActivity.REQ_CODE_ADD_WORLDCLOCK, NEW_YORK);
        // The second click on this item below ends rearranging, and the new order is in the
        // preferences after it.
        listFragment().onItemClicked(new RoboMenuItem(R.id.menu_item_world_clock_rearrange));
        // The delegate is built directly on the fragment, list and adapter, so moves are made by
        // position without drag gestures.
        WorldClockMoveDelegate mover = new WorldClockMoveDelegate(listFragment(), list(),
                (ItemAdapter) list().getAdapter());
        // the home city stays first
        assertFalse(mover.onItemMove(0, 1));
        // Moving position 1 to 2 swaps Tokyo and New York; home at position 0 has no item key, so
        // list position 1 is item_0, where New York ends up.
        assertTrue(mover.onItemMove(1, 2));
        listFragment().onItemClicked(new RoboMenuItem(R.id.menu_item_world_clock_rearrange));
        assertEquals(NEW_YORK, stored().getInt("item_0", -1));
        assertEquals(TOKYO, stored().getInt("item_1", -1));
    }

    @Test
    public void noCityIsAddedBeyondTheMaximum() {
        // Twenty cities with ids 1001 to 1020 and no home city; the resume below makes the tab
        // read them.
        SharedPreferences.Editor editor = stored().edit().putInt("count", 20);
        for (int i = 0; i < 20; i++) {
            editor.putInt("item_" + i, 1001 + i);
        }
        editor.commit();
        mController.pause().resume();
        worldClock().getView().findViewById(R.id.smart_fab).performClick();
        // Every started intent is read off the activity's shadow; an intent without a component
        // reads as "null", so only one naming FragmentWrapperActivity, the search screen, fails
        // the test.
        for (Intent started; (started = shadowOf(mOrganizer).getNextStartedActivity()) != null; ) {
            assertNotEquals(FragmentWrapperActivity.class.getName(),
                    String.valueOf(started.getComponent() == null ? null
                            : started.getComponent().getClassName()));
        }
    }

    @Test
    public void summerOffsetFromTheWeatherKeepsTheCitysZoneOnTheMap() {
        // London in summer, as the weather server last gave it
        mContext.getSharedPreferences("WeatherIcon_" + LONDON, 0).edit()
                .putInt("timeOffset", 3600000).putBoolean("daylightSaving", true).commit();
        pick(FragmentWrapperActivity.REQ_CODE_SET_HOME_WORLDCLOCK, LONDON);
        ImageView home = (ImageView) mOrganizer.findViewById(R.id.home_city);
        // The map shows the UTC+0 zone: the summer hour is left out of the zone, so London keeps 0
        // rather than +1.
        assertEquals(R.drawable.ic_map_timezones_2017_v4_utc_0,
                shadowOf(home.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void oldStoredCitiesAreUpgradedToTheirKeys() {
        // version 0 stored each city by its line in the cities file
        stored().edit().clear().putInt("count", 2).putInt("item_0", 26).putInt("item_1", 4)
                .commit();
        // Tokyo's weather already gave its time offset
        mContext.getSharedPreferences("WeatherIcon_" + TOKYO, 0).edit().putInt("timeOffset", 0)
                .commit();
        CityLoader.upgradeCities(mContext);
        assertEquals(TOKYO, stored().getInt("item_0", -1));
        assertEquals(NEW_YORK, stored().getInt("item_1", -1));
        assertEquals(1, stored().getInt("citiesVersion", 0));
    }
}
