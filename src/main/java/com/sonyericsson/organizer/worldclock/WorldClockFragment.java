package com.sonyericsson.organizer.worldclock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.alarm.AbstractSubFragment;
import com.sonyericsson.alarm.uidata.UiDataModel;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.MenuButtonFrameLayout;
import com.sonyericsson.organizer.OnToolbarListener;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.ViewPagerFragment;
import com.sonyericsson.organizer.components.DatePanel;
import com.sonyericsson.organizer.utils.Utils;

import java.util.ArrayList;

/**
 * This is the main fragment for the world clock, containing
 * inner sub fragments for specific functionalities like searching or adding a city.
 */
public class WorldClockFragment extends ViewPagerFragment implements
        AbstractSubFragment.LifecycleListener,
        MenuButtonFrameLayout.SearchMenuPicker {

    public static final String TAG = WorldClockFragment.class.getSimpleName();

    /**
     * Bundle key for the current sub fragment.
     */
    public static final String KEY_CURRENT_SUB_FRAGMENT = "keyCurrentSubFragment";

    // WORLD CLOCK LIST PREFERENCE
    public static final String PREF_NAME = "world_clock_items";
    public static final String PREF_COUNT = "count";
    public static final String PREF_MAIN_NAME = "world_clock";
    public static final String PREF_ITEM = "item_";
    public static final String PREF_TEMPERATURE_NAME = "world_clock_temperature_format";
    // Debug
    public static final boolean DEBUG = false;

    /**
     * Fragment Id for the list fragment.
     */
    private static final int ID_FRAGMENT_LIST = 0;

    /**
     * Fragment Id for the add city fragment.
     */
    private static final int ID_FRAGMENT_ADD_CITY = 1;

    /**
     * Fragment Id for the delete city fragment.
     */
    private static final int ID_FRAGMENT_DEL_CITY = 2;

    /**
     * Fragment Id for the set home city fragment.
     */
    private static final int ID_FRAGMENT_SET_HOME = 3;

    /**
     * Fragment Id for the rearrange city fragment.
     */
    private static final int ID_FRAGMENT_REARRANGE = 4;

    private Menu mMenu = null;

    private MenuInflater mMenuInflater = null;

    /**
     * Current fragment ID {@link #ID_FRAGMENT_LIST}, {@link #ID_FRAGMENT_ADD_CITY},
     * {@link #ID_FRAGMENT_DEL_CITY}, {@link #ID_FRAGMENT_SET_HOME}, {@link #ID_FRAGMENT_REARRANGE}
     */
    private int mCurrentSubFragment = ID_FRAGMENT_LIST;

    private WorldClockListFragment mListFragment = null;

    private SearchCityFragment mSearchCityFragment = null;

    private DeleteCityFragment mDeleteCityFragment = null;

    private EditCityListFragment mEditCityListFragment = null;

    /**
     * The main view for this fragment.
     */
    private View mMainView = null;


    private OnToolbarListener mOnToolbarListener;


    private ArrayList<Integer> mEditCityArguments = null;

    private boolean mIsTablet = false;

    private View mWorldclockContainer;

    private View mDividerLine;

    private WorldClockZoneView mWorldclockZoneView;

    public WorldClockFragment() {
        super(UiDataModel.Tab.CLOCKS);
    }

    /**
     * reload world clock action bar
     */
    private void reloadActionBar(AppCompatActivity activity) {
        // Only the DISPLAY_SHOW_CUSTOM bit is in the mask, so it is cleared and other display
        // options keep their values.
        if (activity != null) {
            activity.getSupportActionBar().setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
        }
    }

    /**
     * remove sub fragment for world clock
     */
    private void removeSubFragment(Fragment fragment) {
        getChildFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
    }

    /**
     * Selects between showing the previous fragment or a world clock list fragment instead.  If
     * not in two-pane mode, always default to the ListFragment
     *
     * @param subFragmentId The fragment Id to show
     * @param isTwoPaneMode If two pane mode or not
     */
    private void selectSubFragment(int subFragmentId, boolean isTwoPaneMode) {
        // In single-pane mode, or for any ID not matched below (ID_FRAGMENT_LIST included), the
        // list fragment is shown.
        boolean fragmentSelected = false;
        if (isTwoPaneMode) {
            fragmentSelected = true;
            switch (subFragmentId) {
                case ID_FRAGMENT_ADD_CITY:
                    showAddCityFragment();
                    break;
                case ID_FRAGMENT_DEL_CITY:
                    showDeleteCityFragment();
                    break;
                case ID_FRAGMENT_SET_HOME:
                    showSetHomeCityFragment();
                    break;
                case ID_FRAGMENT_REARRANGE:
                    showRearrangeCityFragment();
                    break;
                default:
                    fragmentSelected = false;
                    break;
            }
        }
        if (!fragmentSelected) {
            showListFragment();
        }
    }

    /**
     * Send a request through to the parent Organizer activity to enable or disable scrolling
     *
     * @param isEnabled flag to enable or disable scrolling
     * @param request request types, e.g. adding or deleting a city
     */
    private void setHorizontalScrollingEnabled(boolean isEnabled, int request) {
        Organizer activity = (Organizer) getActivity();
        if (activity != null) {
            activity.setTabScrollingEnabled(isEnabled, request);
        }
    }

    private void setToolbarVisibility(boolean isVisible) {
        mOnToolbarListener.onToolbarVisibilityChange(isVisible);
    }

    /**
     * Show the list view world clock fragment.
     */
    private void showListFragment() {
        // A list fragment already held by the child manager is reused. It is only re-added in
        // tablet mode, and showSubFragment skips the add when it already sits in list_frame.
        boolean restoreTransaction = false;
        mListFragment = (WorldClockListFragment) getChildFragmentManager()
                .findFragmentByTag(WorldClockListFragment.TAG);
        if (mListFragment == null) {
            mListFragment = new WorldClockListFragment();
            restoreTransaction = true;
        }
        // Parent and buttons are set on both a found and a new instance.
        mListFragment.setParentFragment(this);
        mListFragment.setMenuButton(mMainView.findViewById(R.id.menuButton));
        mListFragment.setSearchButton(mMainView.findViewById(R.id.searchButton));
        if (Organizer.isTabletMode() || restoreTransaction) {
            showSubFragment(mListFragment, WorldClockListFragment.TAG, true, false);
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Show a snack bar with the text saying the list is full.
     */
    private void showListFullSnackbar() {
        int maxCity = getResources().getInteger(R.integer.world_clock_max_city_number);
        String snackBarText = getString(R.string.exceed_max_city_number);
        // The string resource takes one format argument, filled with the configured maximum city
        // count.
        snackBarText = String.format(snackBarText, maxCity);
        Utils.showLongSnackbar(mMainView, snackBarText);
    }

    /**
     * Shows the search city fragment
     * @param request search request, e.g. add a city or set the home city
     * @param activityRequest request code.
     */
    private void showSearchCityFragment(int request, int activityRequest) {
        if (mIsTablet) {
            mSearchCityFragment = null;
            // The request passed to setTabScrollingEnabled is 6 here, 7 for delete and 8 for
            // rearrange.
            setHorizontalScrollingEnabled(false, 6);
            mSearchCityFragment = (SearchCityFragment) getChildFragmentManager()
                    .findFragmentByTag(SearchCityFragment.TAG);
            if (mSearchCityFragment == null) {
                mSearchCityFragment = SearchCityFragment.newInstance(request, false);
            } else {
                // A reused instance gets the new request written into its existing arguments
                // bundle, because setArguments cannot replace arguments once the fragment is
                // added.
                mSearchCityFragment.getArguments().putInt(SearchCityFragment.KEY_REQUEST, request);
            }
            mSearchCityFragment.setParentFragment(this);
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            mSearchCityFragment.setupActionBar(activity, mMenu, activity.getMenuInflater());
            showSubFragment(mSearchCityFragment, SearchCityFragment.TAG, false, true);
            setToolbarVisibility(true);
        } else {
            // On phones the sub screen runs in FragmentWrapperActivity. Its result comes back in
            // onActivityResult with activityRequest as the request code: 3 for add city, 5 for
            // home city.
            Intent intent = new Intent(getActivity().getApplicationContext(), FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, SearchCityFragment.TAG);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, request);
            startActivityForResult(intent, activityRequest);
        }
    }

    /**
     * Generic show a fragment in the worldclock.
     * @param fragment The fragment to show
     * @param tag the tag of the fragment
     * @param addToBackStack if they should be added to the backstack
     * @param isCustomFragment if the contents of the fragment is custom
     */
    private void showSubFragment(
            Fragment fragment,
            String tag,
            boolean addToBackStack,
            boolean isCustomFragment) {
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment oldFragment = childFragmentManager.findFragmentById(R.id.list_frame);
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        // Custom sub fragments hide the FAB and menu button. INVISIBLE keeps their layout space.
        // Either view may be absent from the inflated layout, hence the null checks.
        if(isCustomFragment) {
            if(mMainView.findViewById(R.id.smart_fab) != null) {
                mMainView.findViewById(R.id.smart_fab).setVisibility(View.INVISIBLE);
            }
            if(mMainView.findViewById(R.id.menuButton) != null) {
                mMainView.findViewById(R.id.menuButton).setVisibility(View.INVISIBLE);
            }
        } else {
            if(mMainView.findViewById(R.id.smart_fab) != null) {
                mMainView.findViewById(R.id.smart_fab).setVisibility(View.VISIBLE);
            }
            if(mMainView.findViewById(R.id.menuButton) != null) {
                mMainView.findViewById(R.id.menuButton).setVisibility(View.VISIBLE);
            }
        }
        // Nothing is committed when the fragment already occupies list_frame, so the same tag is
        // never added twice.
        if (oldFragment != fragment){
            if (addToBackStack) {
                transaction.addToBackStack(tag);
            }
            if (oldFragment != null) {
                transaction.remove(oldFragment);
            }

            transaction.add(R.id.list_frame, fragment, tag);

            // commit() throws once state is saved. The state-loss variant is used whenever either
            // fragment is not resumed, and the change may then be dropped on recreation.
            if (fragment.isResumed()
                    && oldFragment != null && oldFragment.isResumed()) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
        }
    }

    void clearEditCityArguments() {
        if (mEditCityArguments != null) {
            mEditCityArguments.clear();
        }
    }

    /**
     * @see WorldClockListFragment#closePopupMenu()
     */
    @Override
    public void closePopupMenu() {
        if (mListFragment != null) {
            mListFragment.closePopupMenu();
        }
    }

    /**
     * Closes the current sub fragment and returns to the list.
     *
     * @return true if handled, false if not.
     */
    public boolean closeSubFragment() {
        setToolbarVisibility(false);
        boolean handled = false;

        reloadActionBar((AppCompatActivity) getActivity());

        // The delete fragment is removed from the child manager. The search fragment below is not
        // removed: only its menu is hidden and the reference dropped.
        if (mCurrentSubFragment == ID_FRAGMENT_DEL_CITY){
            removeSubFragment(mDeleteCityFragment);
            mDeleteCityFragment = null;
            clearEditCityArguments();
        }
        if (mCurrentSubFragment == ID_FRAGMENT_ADD_CITY
                || mCurrentSubFragment == ID_FRAGMENT_SET_HOME){
            mSearchCityFragment.setMenuVisibility(false);
            mSearchCityFragment = null;
            clearEditCityArguments();
        }
        // Returns true only when a sub fragment was open. A back press on the plain list is left
        // to the caller.
        if (mCurrentSubFragment != ID_FRAGMENT_LIST) {
            handled = true;
            mCurrentSubFragment = ID_FRAGMENT_LIST;
            showListFragment();
            Organizer activity = (Organizer)getActivity();
            String tag = activity.getFragmentPageAdapter()
                    .getDeskClockFragment(UiDataModel.Tab.CLOCKS.ordinal()).getTag();
            activity.getSupportFragmentManager().findFragmentByTag(tag);
        }
        return handled;
    }

    /**
     * Checks if the cityname list contains the name of the city
     *
     * @param name name of the city
     * @return true if the city is found, false otherwise
     */
    public boolean isCityPresent(String name) {
        return mListFragment != null && mListFragment.isCityPresent(name);
    }

    /**
     * Show city list fragment.
     * @param requestCode The request code the FragmentWrapperActivity was started with.
     * @param resultCode The integer result code returned by the FragmentWrapperActivity: RESULT_OK
     * or RESULT_CANCELED.
     * @param data The intent data returned by the FragmentWrapperActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 5 (set home) maps to search request 2, and every other request code
            // maps to 1 (add city). A missing "keyFragmentData" reads as -1, which
            // onSearchCityClosed ignores.
            onSearchCityClosed((requestCode == 5 ? 2 : 1),
                    data.getIntExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, -1),
                    data.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA_CITY_NAME));
        }
        // Whatever the result, the state returns to the list.
        mCurrentSubFragment = ID_FRAGMENT_LIST;
        showListFragment();
    }

    public boolean onBackPressed() {
        return closeSubFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is preferred over the parent fragment. If neither implements
        // OnToolbarListener, creation fails.
        if (getActivity() instanceof OnToolbarListener) {
            mOnToolbarListener = (OnToolbarListener) getActivity();
        } else if (getParentFragment() instanceof OnToolbarListener) {
            mOnToolbarListener = (OnToolbarListener) getParentFragment();
        } else {
            throw new IllegalArgumentException("Parent fragment or activity needs to implement: "
                    + OnToolbarListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // The multi-window layout leaves the container, divider and zone view fields null, so
        // setElevation and showTimeZone do nothing there.
        if (Utils.isInMultiWindowMode(getActivity())) {
            mMainView = inflater.inflate(R.layout.worldclock_multiwindow, container, false);
        } else {
            mMainView = inflater.inflate(R.layout.worldclock, container, false);
        }

        mIsTablet = getResources().getBoolean(R.bool.tablet_mode);

        // The sub fragment ID and any unsaved rearranged order must be restored before
        // selectSubFragment, which reads both.
        if (savedInstanceState != null) {
            int previousFragment = savedInstanceState.getInt(KEY_CURRENT_SUB_FRAGMENT);
            mCurrentSubFragment = previousFragment;
            mEditCityArguments = savedInstanceState.getIntegerArrayList(EditCityListFragment.KEY_EDIT_LIST_OF_CITIES);
        }
        boolean setShowTwoPaneLayout = Organizer.isTabletMode();
        selectSubFragment(mCurrentSubFragment, setShowTwoPaneLayout);

        // On tablets in landscape, adjust layout params of the clock.
        if (mIsTablet && Utils.isWindowLandscape(getActivity())) {
            ViewGroup clock_layout = (ViewGroup) mMainView.findViewById(R.id.clock_layout);
            Utils.adjustLayoutParams(getActivity(), clock_layout, 0.9f, 0.6f);
        }
        if (!Utils.isInMultiWindowMode(getActivity())) {
            mWorldclockContainer = mMainView.findViewById(R.id.worldclock_container);
            mDividerLine = mMainView.findViewById(R.id.divider_line);
            mWorldclockZoneView = (WorldClockZoneView) mMainView.findViewById(R.id.worldclock_zone_view);

            // Elevation 0 also makes the divider line visible (see setElevation).
            setElevation(0);
        }

        DatePanel.updateDatePanel(mMainView);
        return mMainView;
    }

    /**
     * Passes a menu selection on to the list fragment.
     *
     * @param item the selected menu item
     * @return the result of the list fragment's handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item goes to the list fragment, whichever sub fragment is showing.
        return mListFragment.onOptionsItemSelected(item);
    }

    /**
     * Called when the view pager fragment has been deselected by fragment pager adapter.
     */
    @Override
    public void onPageUnselected() {
        if (mListFragment != null) {
            mListFragment.finishActionMode();
        }
    }

    @Override
    public void onPostCreateView(AbstractSubFragment fragment) {
        fragment.setupActionBar(mMenu);
    }

    @Override
    public void onResume() {
        super.onResume();
        DatePanel.updateDatePanel(mMainView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_CURRENT_SUB_FRAGMENT, mCurrentSubFragment);

       // If there are edits that haven't been saved
        if (mCurrentSubFragment == ID_FRAGMENT_REARRANGE && mEditCityListFragment != null) {
            // The rearranged order is kept in mEditCityArguments and also saved under
            // EditCityListFragment.KEY_EDIT_LIST_OF_CITIES, the key onCreateView reads back.
            mEditCityArguments = mEditCityListFragment.saveCities();
            outState.putIntegerArrayList(EditCityListFragment.KEY_EDIT_LIST_OF_CITIES, mEditCityArguments);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * searchRequest 1 adds the city and 2 sets it as home. Any other value, or a selectedIndex of
     * -1, changes nothing. A list fragment created here is not added to the child manager.
     */
    public void onSearchCityClosed(int searchRequest, int selectedIndex, String cityName) {
        if (mListFragment == null) {
            mListFragment = (WorldClockListFragment) getChildFragmentManager()
                    .findFragmentByTag(WorldClockListFragment.TAG);
            if (mListFragment == null) {
                mListFragment = new WorldClockListFragment();
                mListFragment.setParentFragment(this);
            }
        }
        if(selectedIndex != -1) {
            if (searchRequest == 1) {
                mListFragment.addCity(selectedIndex, cityName);
            } else if (searchRequest == 2) {
                mListFragment.setHomeCity(selectedIndex, cityName);
            }
        }
    }

    /**
     * Called when the search item is clicked.
     */
    @Override
    public void onSearchItemClicked() {
        if (mListFragment != null) {
            // With no clocks yet, search opens the home-city picker instead of add city, so the
            // first city chosen becomes the home city.
            if (mListFragment.mRecyclerView.getAdapter().getItemCount() > 0) {
                showAddCityFragment();
            } else {
                showSetHomeCityFragment();
            }
        }
    }

    /**
     * @param popupMenuView the view to anchor the popup menu to
     * @see WorldClockListFragment#openOptionsMenu(View)
     */
    @Override
    public void openOptionsMenu(View popupMenuView) {
        if (mListFragment != null) {
            mListFragment.openOptionsMenu(popupMenuView);
        }
    }

    public void requestReloadOptionsMenu() {
        if (mMenu != null && mMenuInflater != null) {
            updateOptionsMenu(mMenu, mMenuInflater);
        }
    }

    /**
     * Sets the elevation of the world clock container
     * @param elevation The elevation value
     */
    public void setElevation(float elevation) {
        if(mWorldclockContainer != null) {
            mWorldclockContainer.setElevation(elevation);
            // The divider shows only at elevation 0. It is looked up together with the container
            // in onCreateView, so it is set whenever the container is.
            mDividerLine.setVisibility(elevation == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Show add city fragment.
     */
    public void showAddCityFragment() {
        // When the list is full, only the snackbar appears and mCurrentSubFragment stays
        // unchanged. A recreated fragment has no list fragment yet and reopens the screen it had.
        if(mListFragment == null || mListFragment.canAddCityToList()) {
            if(mIsTablet) {
                setToolbarVisibility(true);
            }
            mCurrentSubFragment = ID_FRAGMENT_ADD_CITY;
            // 1 is the add-city search request, and 3 the activity request code.
            showSearchCityFragment(1, 3);
        } else {
            showListFullSnackbar();
        }
    }

    /**
     * Shows the {@link DeleteCityFragment} to prompt deleting of a city in the
     * city list.
     */
    public void showDeleteCityFragment() {
        mCurrentSubFragment = ID_FRAGMENT_DEL_CITY;
        if (mIsTablet) {
            setHorizontalScrollingEnabled(false, 7);
            mDeleteCityFragment = (DeleteCityFragment) getChildFragmentManager()
                    .findFragmentByTag(DeleteCityFragment.TAG);
            if (mDeleteCityFragment == null) {
                mDeleteCityFragment = DeleteCityFragment.newInstance(false);
            }
            mDeleteCityFragment.setParentFragment(this);
            showSubFragment(mDeleteCityFragment, DeleteCityFragment.TAG, false, true);
            setToolbarVisibility(true);
        } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, DeleteCityFragment.TAG);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Shows the fragment for rearranging the order of cities in the city list.
     */
    public void showRearrangeCityFragment() {
        mCurrentSubFragment = ID_FRAGMENT_REARRANGE;
        if (mIsTablet) {
            setHorizontalScrollingEnabled(false, 8);
            FragmentManager childFragmentManager = getChildFragmentManager();
            // Since fragment args don't change from when they are created, a new fragment
            // needs to be added so that we can restore the actual fragment that was on the screen
            // before The best way to do this is by removing and then adding the fragment to the child
            // fragment manager, otherwise we are still looking at the previous one that was added
            mEditCityListFragment = (EditCityListFragment) childFragmentManager.findFragmentByTag(EditCityListFragment.TAG);
            if (mEditCityListFragment != null) {
                childFragmentManager.beginTransaction()
                    .remove(mEditCityListFragment)
                    .commit();
            }
            // The new instance starts from the saved rearranged order, or from an empty list when
            // none was saved.
            mEditCityListFragment = EditCityListFragment.newInstance(mEditCityArguments != null
                    ? mEditCityArguments
                    : new ArrayList<Integer>(), false);
            mEditCityListFragment.setParentFragment(this);
            showSubFragment(mEditCityListFragment, EditCityListFragment.TAG, false, true);
            setToolbarVisibility(true);
        } else {
            Intent intent = new Intent(getActivity().getApplicationContext(), FragmentWrapperActivity.class);
            intent.putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, EditCityListFragment.TAG);
            startActivityForResult(intent, 6);
        }
    }

    /**
     * Show set home city fragment.
     */
    public void showSetHomeCityFragment() {
        if (mIsTablet) {
            setToolbarVisibility(true);
        }
        mCurrentSubFragment = ID_FRAGMENT_SET_HOME;
        // 2 is the set-home search request, and 5 the request code that onActivityResult maps back
        // to it.
        showSearchCityFragment(2, 5);
    }

    /**
     * Sets the two locations to show in the zone view
     * @param homeCity home city
     * @param selectedCity the selected city
     */
    public void showTimeZone(City homeCity, City selectedCity){
        if (mWorldclockZoneView != null){
            mWorldclockZoneView.showTimeZone(homeCity, selectedCity);
        }
    }

    /**
     * Updates the options menu for this fragment.
     *
     * @param menu        The options menu.
     * @param menuInflater The menu inflater.
     */
    public void updateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        mMenu = menu;
        mMenuInflater = menuInflater;
        // In tablet mode the menu is cleared and the open sub fragment fills it. The early returns
        // mean the list fragment below is only created in the list state or outside tablet mode.
        if (Organizer.isTabletMode()) {
            menu.clear();
            switch (mCurrentSubFragment) {
                case ID_FRAGMENT_ADD_CITY:
                case ID_FRAGMENT_SET_HOME:
                    mSearchCityFragment.setupActionBar((AppCompatActivity) getActivity(),
                            menu, menuInflater);
                    return;
                case ID_FRAGMENT_DEL_CITY:
                    mDeleteCityFragment.setupActionBar(menu);
                    return;
                case ID_FRAGMENT_REARRANGE:
                    mEditCityListFragment.setupActionBar(menu);
                    return;
                default:
                    // Reset the action bar display options
                    reloadActionBar((AppCompatActivity) getActivity());
                    break;
            }
        }

        // A list fragment created here is not added to the child manager.
        if (mListFragment == null) {
            mListFragment = new WorldClockListFragment();
            mListFragment.setParentFragment(this);
        }
    }
}
