/*
 * Supplies one fragment per tab to the pager, adding each to the fragment manager with the tab's
 * name as its tag. Fragments are cached in an EnumMap and, after recreation, found again by that
 * tag before new ones are made. instantiateItem and destroyItem collect their attach, add and
 * detach steps in one shared transaction, which finishUpdate commits at the end of the pager's
 * update. setPrimaryItem keeps the menu and user-visible hint on only for the page in front.
 */
package com.sonyericsson.organizer.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.alarm.AlarmClockFragment;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.ViewPagerFragment;
import com.sonyericsson.organizer.stopwatch.StopwatchFragment;
import com.sonyericsson.organizer.timer.TimerActivity;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;

import java.util.EnumMap;
import java.util.Map;

/**
 * The pages of the main screen, one per tab at the position of the tab's ordinal. A page is made,
 * or found again after the activity was recreated, as soon as it is asked for, even before the
 * pager shows it.
 */
public class FragmentTabPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * One fragment per tab for the adapter's whole life; detached pages stay both here and in the
     * manager.
     */
    private final Map<UiDataModel.Tab, ViewPagerFragment> mFragments =
            new EnumMap<>(UiDataModel.Tab.class);
    /**
     * Opened by the first instantiateItem or destroyItem of an update, then committed and cleared
     * by finishUpdate.
     */
    private FragmentTransaction mCurrentTransaction;
    /**
     * The page in front, whose menu and hint are on; null before the first setPrimaryItem.
     */
    private Fragment mPrimaryItem;

    public FragmentTabPagerAdapter(AppCompatActivity activity) {
        mFragmentManager = activity.getSupportFragmentManager();
    }

    @Override
    public int getCount() {
        return UiDataModel.getUiDataModel().getTabCount();
    }

    public ViewPagerFragment getDeskClockFragment(int position) {
        return getDeskClockFragment(UiDataModel.getUiDataModel().getTab(position));
    }

    public ViewPagerFragment getDeskClockFragment(UiDataModel.Tab tab) {
        ViewPagerFragment fragment = mFragments.get(tab);
        if (fragment == null) {
            // This tag matches the one instantiateItem adds with, so a fragment the manager
            // restored is reused instead of duplicated.
            fragment = (ViewPagerFragment) mFragmentManager.findFragmentByTag(tab.name());
            if (fragment == null) {
                switch (tab) {
                    case ALARMS:
                        fragment = new AlarmClockFragment();
                        break;
                    case CLOCKS:
                        fragment = new WorldClockFragment();
                        break;
                    case STOPWATCH:
                        fragment = new StopwatchFragment();
                        break;
                    // TIMERS lands here, as the only tab not named above.
                    default:
                        fragment = new TimerActivity.TimerFragment();
                        break;
                }
            }
            mFragments.put(tab, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        ViewPagerFragment fragment = getDeskClockFragment(position);
        // A page detached by destroyItem is still added, so it is attached again with its state;
        // only a new fragment is added to the container.
        if (fragment.isAdded()) {
            mCurrentTransaction.attach(fragment);
        } else {
            mCurrentTransaction.add(container.getId(), fragment,
                    UiDataModel.getUiDataModel().getTab(position).name());
        }
        // Off-screen pages start with no menu and are not user-visible until setPrimaryItem picks
        // them.
        if (fragment != mPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurrentTransaction == null) {
            mCurrentTransaction = mFragmentManager.beginTransaction();
        }
        // Detach rather than remove: the view goes, but the fragment and its state stay for a
        // later attach.
        mCurrentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimaryItem) {
            if (mPrimaryItem != null) {
                mPrimaryItem.setMenuVisibility(false);
                mPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurrentTransaction != null) {
            // Committed at once so the pages' views are in place when the pager's update ends.
            // Allowing state loss lets paging run after the activity's state is saved.
            mCurrentTransaction.commitNowAllowingStateLoss();
            mCurrentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's view, which is null while the fragment is detached.
        return ((Fragment) object).getView() == view;
    }
}
