/*
 * Drives the main tabbed screen under Robolectric and checks its tab order, the routing of launch
 * intents and aliases to tabs, page restoration after recreation, and the permission rationale and
 * consent flow. Each test builds the screen through start, which sets the activity up and drains
 * the main looper, so that posted work has run before any assertion. setUp binds the timer service
 * first, so that a bind request for TimerService already gets a binder, and tearDown closes the
 * controller. The selected tab is checked both on the tab strip and on the shared UiDataModel,
 * which the pager and the tabs must keep in step.
 */
package com.sonyericsson.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.permission.PermissionAcceptanceActivity;
import com.sonyericsson.organizer.permission.PermissionDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {

    private Application mContext;
    private ActivityController<Organizer> mController;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        TestHost.bindTimerService();
    }

    @After
    public void tearDown() {
        TestHost.close(mController);
    }

    /**
     * Keeps the controller in mController so that tearDown can close it, and idles the main looper
     * so that work posted during setup has already run.
     */
    private Organizer start(Intent intent) {
        mController = Robolectric.buildActivity(Organizer.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mController.get();
    }

    /**
     * Reads the tab strip's own position rather than the model, so a test can see whether the
     * strip followed the model.
     */
    private static int selectedTab(Organizer organizer) {
        return ((TabLayout) organizer.findViewById(R.id.tabs)).getSelectedTabPosition();
    }

    @Test
    public void startShowsFourTabsInTheirOrderWithAlarmsSelected() {
        Organizer organizer = start(new Intent(Intent.ACTION_MAIN));
        TabLayout tabs = (TabLayout) organizer.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // Each tag must equal the Tab constant at that index and the ordinal must equal the index,
        // so tab positions and Tab ordinals can be compared directly, as selectedTab and the pager
        // checks do.
        for (int i = 0; i < 4; i++) {
            assertEquals(UiDataModel.Tab.values()[i], tabs.getTabAt(i).getTag());
            assertEquals(UiDataModel.Tab.values()[i].ordinal(), i);
        }
        assertEquals(UiDataModel.Tab.ALARMS, UiDataModel.getUiDataModel().getSelectedTab());
        // Page 0 is the ALARMS ordinal, so the pager starts on the selected tab.
        assertEquals(0, ((ViewPager) organizer.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void intentsAndAliasesOpenTheirTab() {
        Organizer organizer = start(new Intent(Alarms.SHOW_STOPWATCH));
        assertEquals(UiDataModel.Tab.STOPWATCH.ordinal(), selectedTab(organizer));
        // Pause, newIntent and resume mirror a running screen that receives a new intent; the
        // class name is an alias rather than the Organizer class itself.
        mController.pause().newIntent(new Intent().setClassName(mContext,
                "com.sonyericsson.organizer.Organizer_Timer")).resume();
        assertEquals(UiDataModel.Tab.TIMERS.ordinal(), selectedTab(organizer));
        assertEquals(UiDataModel.Tab.TIMERS.ordinal(),
                ((ViewPager) organizer.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void swipeSelectsTheNextTab() {
        Organizer organizer = start(new Intent(Intent.ACTION_MAIN));
        ((ViewPager) organizer.findViewById(R.id.pager)).setCurrentItem(1);
        // The page change is delivered through the looper, so the model is read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UiDataModel.Tab.CLOCKS, UiDataModel.getUiDataModel().getSelectedTab());
        assertEquals(1, selectedTab(organizer));
    }

    @Test
    public void noPageIsLostWhenTheScreenIsRecreated() {
        start(new Intent(Intent.ACTION_MAIN));
        // recreate destroys and rebuilds the activity, so each page must come back attached and be
        // the same object that the fragment manager finds under the tab's name.
        mController.recreate();
        Organizer organizer = mController.get();
        for (UiDataModel.Tab tab : UiDataModel.Tab.values()) {
            ViewPagerFragment page = organizer.getFragmentPageAdapter().getDeskClockFragment(tab);
            assertTrue(page.isAdded());
            assertEquals(page, organizer.getSupportFragmentManager().findFragmentByTag(tab.name()));
        }
    }

    @Test
    public void rationaleOkAsksForThePermission() {
        // the accessory app, which defines the permission, is installed
        PermissionInfo info = new PermissionInfo();
        // Registering the permission makes it known to the package manager, and the rationale flag
        // set to true makes the screen show its dialog, which is looked up by
        // PermissionDialog.TAG.
        info.name = Organizer.READ_SMART_DEVICES;
        info.packageName = "com.sonyericsson.extras.liveware";
        shadowOf(mContext.getPackageManager()).addPermissionInfo(info);
        shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(
                Organizer.READ_SMART_DEVICES, true);
        mController = Robolectric.buildActivity(Organizer.class, new Intent(Intent.ACTION_MAIN))
                .setup();
        shadowOf(Looper.getMainLooper()).idle();
        Organizer organizer = mController.get();
        DialogFragment rationale = (DialogFragment) organizer.getSupportFragmentManager()
                .findFragmentByTag(PermissionDialog.TAG);
        ((AlertDialog) rationale.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted, so the looper is idled before the recorded request is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The first permission of the last request must be the one the dialog explained.
        assertEquals(Organizer.READ_SMART_DEVICES,
                shadowOf(organizer).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void consentScreenStoresItsChoices() {
        Organizer organizer = start(new Intent(Intent.ACTION_MAIN));
        // the user answers the system's permission request
        organizer.onRequestPermissionsResult(
                shadowOf(organizer).getLastRequestedPermission().requestCode,
                new String[] {Organizer.READ_SMART_DEVICES},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Drains the queue of started activities and keeps the last one aimed at the consent
        // screen; intents without a component are skipped.
        Intent consent = null;
        for (Intent started; (started = shadowOf(organizer).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && PermissionAcceptanceActivity.class.getName()
                    .equals(started.getComponent().getClassName())) {
                consent = started;
            }
        }
        PermissionAcceptanceActivity screen = Robolectric.buildActivity(
                PermissionAcceptanceActivity.class, consent).setup().get();
        // The first child of permission_items is taken as the weather choice, which is unchecked
        // here.
        CheckBox weather = (CheckBox) ((LinearLayout) screen.findViewById(R.id.permission_items))
                .getChildAt(0);
        weather.setChecked(false);
        ((CheckBox) screen.findViewById(R.id.permission_remember)).setChecked(true);
        screen.findViewById(R.id.permission_ok).performClick();
        // The defaults passed to getBoolean are the opposite of the expected values, so both
        // assertions pass only if the screen wrote them.
        SharedPreferences prefs = mContext.getSharedPreferences("world_clock", 0);
        assertFalse(prefs.getBoolean("weather_forecast", true));
        assertTrue(prefs.getBoolean("preference_RememberSelection", false));
        assertTrue(screen.isFinishing());
    }
}
