package com.sonyericsson.alarm;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.MenuButtonFrameLayout;
import com.sonyericsson.organizer.OnToolbarListener;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.SmartFAB;
import com.sonyericsson.organizer.ViewPagerFragment;
import com.sonyericsson.organizer.components.DigitalClockFragment;
import com.sonyericsson.organizer.utils.Utils;

/**
 * This is the main AlarmClockFragment-class. AlarmClockFragment extends ViewPagerFragment and
 * represents the Alarm Clock application. When opening Alarm Clock, this fragment is shown.
 */
public class AlarmClockFragment extends ViewPagerFragment
        implements AbstractSubFragment.LifecycleListener, MenuButtonFrameLayout.MenuPicker{

    /**
     * Ties this fragment to the ALARMS tab of the pager.
     */
    public AlarmClockFragment(){
        super(UiDataModel.Tab.ALARMS);
    }

    /**
     * String showing fragments TAG-value
     */
    public static final String TAG = AlarmClockFragment.class.getSimpleName();

    /**
     * Debug flag. Not to be used in production!
     */
    public static final boolean DEBUG = false;

    /**
     * The string keys when a bundle is saved when rotating.
     */
    public static final String KEY_IS_SETALARM_VISIBLE = "keyIsSetAlarmVisible";
    /**
     * Saved in onSaveInstanceState and read back in onCreateView.
     */
    public static final String KEY_IS_DELALARMS_VISIBLE = "keyIsDelAlarmsVisible";

    /** The name of the shared preferences. */
    public static final String PREFERENCES = "AlarmClockFragment";

    /** The list fragment. */
    private AlarmListFragment mListFragment = null;

    /** Flag whether set list fragment is visible. */
    private boolean isSetAlarmVisible = false;
    /** Flag whether delete list fragment is visible. */
    private boolean isDelAlarmsVisible = false;
    /** The action bar menu. Kept in order to set the fragments own action bar menu items. */
    private Menu mMenu = null;

    /** The main view of the AlarmClockFragment which contains the main layout. */
    private View mMainView = null;

    /**
     * Id of the alarm to open, -1 if none.
     */
    private int mAlarmId = -1;

    /** Flag whether this is a tablet UI or not. */
    private boolean mIsTablet = false;

    /**
     * The triggering interface.
     */
    private OnToolbarListener mOnToolbarListener;

    private View mAlarmContainer;

    /**
     * Grows or shrinks the FAB about its centre over 150 ms.
     */
    private void animateFab(boolean animUp) {
        final SmartFAB fab = (SmartFAB) mMainView.findViewById(R.id.smart_fab);
        float from;
        float to;

        if (animUp) {
            // Growing cancels any running shrink so the FAB always ends visible.
            fab.clearAnimation();
            from = 0.f;
            to = 1.f;
        } else {
            // A shrink is skipped while any animation is running, so it never cuts off a grow.
            if (fab.getAnimation() != null) {
                return;
            }
            from = 1.f;
            to = 0.f;
        }

        ScaleAnimation sa = new ScaleAnimation(from, to, from, to,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        sa.setDuration(150);
        sa.setInterpolator(new AccelerateInterpolator());
        sa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility changes at the start of a grow and at the end of a shrink, so the FAB
                // is visible for the whole animation.
                if (animUp) {
                    fab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!animUp) {
                    fab.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing
            }
        });
        fab.startAnimation(sa);
    }

    /**
     * Set toolbar visibility.
     *
     * @param showToolbar visibility of the toolbar
     */
    private void setToolbarVisibility(boolean showToolbar) {
        if (mOnToolbarListener != null) {
            mOnToolbarListener.onToolbarVisibilityChange(showToolbar);
        }
    }

    /**
     * Creates the list fragment if needed, sets up its callbacks and shows it.
     *
     * @see AlarmListFragment
     */
    private void showListFragment(){
        FragmentManager childFm = getChildFragmentManager();
        if (childFm != null) {
            // An existing list fragment found by tag is reused, which keeps its state across
            // recreation.
            mListFragment = (AlarmListFragment) childFm.findFragmentByTag(AlarmListFragment.TAG);
            boolean newFragment = false;
            if (mListFragment == null) {
                // Need to create the list fragment
                newFragment = true;
            }
            // set the parent fragment to this fragment
            getListFragment().setParentFragment(this);
            mListFragment.setFab(mMainView.findViewById(R.id.smart_fab));
            mListFragment.setMenuButton(mMainView.findViewById(R.id.menuButton));
            // On phones an already attached list is not replaced again; tablets always re-show it.
            if (mIsTablet || newFragment) {
                showSubFragment(
                        mListFragment, AlarmListFragment.TAG, true);
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows the given fragment in the list frame.
     *
     * @param newFragment The Fragment to show.
     * @param newFragmentTag The Fragment Tag
     * @param addToBackStack Whether the transaction should be added to the back stack
     */
    private void showSubFragment(final Fragment newFragment, String newFragmentTag,
                                 boolean addToBackStack) {
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment currFragment = fm.findFragmentById(R.id.list_frame);
            // Do nothing if the same fragment is already shown.
            if (currFragment != newFragment) {
                if (addToBackStack) {
                    ft.addToBackStack(newFragmentTag);
                }
                // Remove old.
                if (currFragment != null) {
                    ft.remove(currFragment);
                }
                // Commit new fragment
                ft.replace(R.id.list_frame, newFragment, newFragmentTag);

                // commit() throws once the host state has been saved, so the state-loss variant is
                // used unless both fragments are resumed.
                if (newFragment.isResumed() && currFragment != null && currFragment.isResumed()) {
                    // Safe to commit
                    ft.commit();
                } else {
                    // State has been saved
                    ft.commitAllowingStateLoss();
                }
            }
        }
    }

    public void showDeleteAlarms() {}

    /**
     * Creates the list lazily; callers can rely on a non-null result.
     */
    public AlarmListFragment getListFragment() {
        if (mListFragment == null) {
            mListFragment = new AlarmListFragment();
            mListFragment.setParentFragment(this);
        }
        return mListFragment;
    }

    /**
     * Notifies the listfragment to update itself (for instance if there is a change in the data)
     */
    public void notifyDataSetChange(){
        if(mListFragment != null){
            mListFragment.notifyDataSetChange();
        }
    }
    
    /**
     * Used to close the context menu.
     */
    public void closePopupMenu() {
        if (mListFragment != null) {
            mListFragment.closePopupMenu();
        }
    }

    /**
     * Returns true only when a set or delete view was open and the list was restored. Toolbar and
     * home-as-up are reset either way.
     */
    public boolean onBackPressed(){
        setToolbarVisibility(false);
        Utils.setActionBarOptionsHomeAsUpCustom(getActivity(), 0);
        boolean isHandled = false;
        if (isSetAlarmVisible) {
            isSetAlarmVisible = false;
            showListFragment();
            isHandled = true;
        } else if (isDelAlarmsVisible) {
            isDelAlarmsVisible = false;
            showListFragment();
            isHandled = true;
        }
        // If nothing was handled, return false
        return isHandled;
    }

    @Override

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is preferred over the parent fragment; with neither implementing
        // OnToolbarListener, creation fails.
        if (getActivity() instanceof OnToolbarListener) {
            mOnToolbarListener = (OnToolbarListener) getActivity();
        } else if (getParentFragment() instanceof OnToolbarListener) {
            mOnToolbarListener = (OnToolbarListener) getParentFragment();
        } else {
            throw new IllegalArgumentException("Parent fragment or activity needs to implement: "
                    + OnToolbarListener.class.getSimpleName());
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A menu is built only in multi-window or phone landscape. mListFragment must already be
        // assigned by onCreateView.
        if(Utils.isInMultiWindowMode(getActivity()) || Utils.isPhoneLandscape(getActivity())){
            menu.clear();
            inflater.inflate(R.menu.alarm_list_menu, menu);
            MenuItem menuItem = menu.findItem(R.id.menu_item_delete);
            menuItem.setVisible(mListFragment.shouldShowMenuDeleteItem());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        if(Utils.isInMultiWindowMode(getActivity())){
            mMainView = inflater.inflate(R.layout.alarm_clock_multiwindow, container, false);
        }else{
            mMainView = inflater.inflate(R.layout.alarm_clock, container, false);
        }
        // Tablet landscape limits the clock frame to 90% by 60% of the window.
        mIsTablet = getResources().getBoolean(R.bool.tablet_mode);
        final FrameLayout frame = (FrameLayout) mMainView.findViewById(R.id.clock_frame);
        if(mIsTablet && Utils.isWindowLandscape(getActivity())){
            Utils.adjustLayoutParams(getActivity(), frame, 0.9f, 0.6f);
        }
        if (savedInstanceState != null) {
            // Restore which sub fragment was visible.
            isSetAlarmVisible = savedInstanceState.getBoolean(KEY_IS_SETALARM_VISIBLE);
            isDelAlarmsVisible = savedInstanceState.getBoolean(KEY_IS_DELALARMS_VISIBLE);
        }

        // Add the DigitalClockFragment unless in multi-window mode, then the list fragment.
        FragmentManager childFm = getChildFragmentManager();
        if (childFm != null) {
            final FragmentTransaction ft = childFm.beginTransaction();
            DigitalClockFragment clock = (DigitalClockFragment) childFm.findFragmentByTag(
                    DigitalClockFragment.TAG);
            // The clock fragment is left out in multi-window mode; the transaction is still
            // committed.
            if(!Utils.isInMultiWindowMode(getActivity())){
                // Add time fragment to the fragment manager.
                if (clock == null) {
                    ft.replace(R.id.clock_frame, new DigitalClockFragment(), DigitalClockFragment.TAG);
                } else {
                    ft.show(clock);
                }
            }
            ft.commit();

            // Add the list fragment
            if (mAlarmId != -1) {
                // Reset the alarm id.
                mAlarmId = -1;
            } else {
                if (isDelAlarmsVisible) {
                    showDeleteAlarms();
                } else {
                    showListFragment();
                }
            }
        }


        //Remove the Search button
        final ImageButton button = (ImageButton) mMainView.findViewById(R.id.searchButton);
        if (button != null) {
            button.setVisibility(View.GONE);
        }

        mAlarmContainer = mMainView.findViewById(R.id.alarm_container);

        return mMainView;
    }

    @Override
    public void onPageSelected() {
        if (mListFragment != null) {
            animateFab(true);
        }
    }

    @Override
    public void onPageUnselected() {
        if (mListFragment != null) {
            // On right-to-left layouts the FAB is not shrunk when leaving the page.
            if (!Utils.isRTL()) {
                animateFab(false);
            }
            // Action mode and the time picker are closed so they don't stay open on a page that is
            // not shown.
            mListFragment.finishActionMode();
            mListFragment.closeTimePickerDialog();
        }
    }

    @Override
    public void onPostCreateView(AbstractSubFragment subFragment) {
        subFragment.setupActionBar(mMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return getListFragment().onItemClicked(item);
    }

    @Override
    public void openOptionsMenu(View view) {
        getListFragment().openOptionsMenu(view);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves current state of this fragment.
        outState.putBoolean(KEY_IS_SETALARM_VISIBLE, isSetAlarmVisible);
        outState.putBoolean(KEY_IS_DELALARMS_VISIBLE, isDelAlarmsVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Relies on mListFragment having been assigned in onCreateView.
        mListFragment.onViewStateRestored(savedInstanceState);
    }

    public void setElevation(float elevation) {
        if (mAlarmContainer != null) {
            mAlarmContainer.setElevation(elevation);
        }
    }

    void setHorizontalScrollingEnabled(boolean isEnabled, int directionFlowResourceId) {
        Organizer organizer = (Organizer)getActivity();
        // A no-op while detached, when getActivity() returns null.
        if(organizer != null) {
            organizer.setTabScrollingEnabled(isEnabled, directionFlowResourceId);
        }
    }
}
