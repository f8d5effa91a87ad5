package com.sonyericsson.organizer;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import com.sonyericsson.alarm.uidata.UiDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OrganizerTest {

    @Test
    public void startShowsFourTabsWithAlarmsSelected() {
        TestHost.bindTimerService();
        ActivityController<Organizer> controller = Robolectric.buildActivity(Organizer.class).setup();
        Organizer organizer = controller.get();
        TabLayout tabs = (TabLayout) organizer.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals(UiDataModel.Tab.ALARMS, UiDataModel.getUiDataModel().getSelectedTab());
        assertEquals(0, ((ViewPager) organizer.findViewById(R.id.pager)).getCurrentItem());
        TestHost.close(controller);
    }
}
