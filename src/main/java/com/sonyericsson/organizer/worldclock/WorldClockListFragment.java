/*
 * Shows the user's world clocks in a RecyclerView, with the home city pinned first, and keeps that
 * list in step with a SharedPreferences file that stores the home city index, the other city
 * indexes and the highlighted city. loadItems rebuilds mItemHolders from those preferences, while
 * addCity or setHomeCity only record a pending index in mAddedIndex, which calculateCityNumber
 * later applies and persists. Delete and move modes run as action modes through DeleteController
 * and WorldClockMoveController, which call back into removeSelectedItems, restoreRemovedItems and
 * putCitiesToPreferences. Broadcast receivers refresh the displayed times, add or delete clocks
 * from intents, and reload city names when the locale changes.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.alarm.ToastMaster;
import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.alarm.utils.DeleteController;
import com.sonyericsson.organizer.OnScrollElevationChangeListener;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.components.DatePanel;
import com.sonyericsson.organizer.icsdeskclock.ICSDeskClock;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockItemHolder;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockItemViewHolder;
import com.sonyericsson.organizer.worldclock.dataadapter.WorldClockMoveController;
import com.sonyericsson.organizer.worldclock.utils.WorldClockClickHandler;
import com.sonyericsson.organizer.worldclock.utils.WorldClockMoveDelegate;
import com.sonyericsson.organizer.worldclock.weather.WeatherClockItem;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;
import com.sonyericsson.organizer.worldclock.weather.WeatherIcon;
import com.sonyericsson.organizer.worldclock.weather.WeatherUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Fragment for the clock list; it also receives elevation callbacks from the scroll listener it
 * attaches to its own RecyclerView.
 */
public class WorldClockListFragment extends Fragment implements OnScrollElevationChangeListener.Callback {
    public static final String KEY_TEMPERATURE_FORMAT = "temperature_format";
    public static final String HOME_LOCATION = "home_location";
    /**
     * Sentinel stored under HOME_LOCATION when no home city is set. Integer.MIN_VALUE cannot
     * collide with a real city index or with INVALID_SELECTION.
     */
    public static final int NOT_SET_HOME_LOCATION = Integer.MIN_VALUE;
    public static final String HIGHLIGHTED_CITY = "highlighted_city";
    public static final String TAG = WorldClockListFragment.class.getSimpleName();
    /**
     * The rearrange menu entry needs more than this many holders, so at least three cities.
     */
    public static final int CITY_MIN_MOVE = 2;
    /**
     * The delete menu entry needs more than this many holders, so at least two cities; it is also
     * the minimum passed to the deletion counter.
     */
    public static final int CITY_MIN_DELETE = 1;
    public static final int INVALID_SELECTION = -1;
    public static final int STATIC_LIST_SIZE = 260;
    public static final String EXTRA_CITY = "com.android.deskclock.extra.clock.CITY";
    private static final String KEY_IS_DELETE_CITY_ITEM = "KeyIsDeleteCityItem";
    /**
     * Passed as the index to addClockItemHolder to mean "append at the end" rather than "insert at
     * the forecast's position". It also serves as the lower bound in calculateCityNumber, so only
     * indexes of 0 or more count as pending.
     */
    private static final int SUCCESSIVE_INDEX = INVALID_SELECTION;
    Receiver mReceiver;
    /**
     * City index waiting to be applied by calculateCityNumber; INVALID_SELECTION means nothing is
     * pending. It is reset after each use so the same city is not added twice.
     */
    private int mAddedIndex = INVALID_SELECTION;
    IntentFilter mFilter;
    private SharedPreferences mPref;
    private LinearLayoutManager mLinearLayoutManager;
    private boolean mIsNetworkAvailable;
    private HomeCityController mHomeCityController;
    private WorldClockClickHandler mWorldClockClickHandler;
    private WorldClockMoveController mMoveController;
    private Handler mHandler = new Handler();
    /**
     * Set by setHomeCity so the next calculateCityNumber replaces the home city instead of
     * appending a clock; cleared once the home city is written.
     */
    private boolean mSetHomeLocation = false;
    ItemAdapter<WorldClockItemHolder> mItemAdapter;
    RecyclerView mRecyclerView;
    private WorldClockFragment mWorldClockFragment = null;
    private View mMenuButton;
    private View mSearchButton;
    private PopupMenu mPopup;
    private Context mContext = null;
    private String mCityName;
    /**
     * Only round-tripped through the saved instance state under KEY_IS_DELETE_CITY_ITEM.
     */
    private int mDeleteCityId = 0;
    /**
     * First visible list position captured just before a delete, so the undo action can restore
     * the scroll position.
     */
    private int mFirstVisibleItem = INVALID_SELECTION;
    private DeleteController<WorldClockListFragment, WorldClockItemHolder, WeatherClockItem> mDeleteClocksController =
            new DeleteController<>();

    /**
     * Undo action of the deletion Snackbar; hands the remembered scroll position back to the
     * delete controller together with the click handler.
     */
    private final View.OnClickListener mSnackBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDeleteClocksController.restoreDeletedItems(mWorldClockClickHandler, mFirstVisibleItem);
        }
    };

    /**
     * Action mode used while choosing clocks to delete: the header shows a selection counter and a
     * delete button instead of menu items.
     */
    private final ActionMode.Callback mDeleteActionModeCallback = new ActionMode.Callback() {
        private TextView mDeletionPickerText;

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            // The inflated menu holds a single item whose action view carries the counter text and
            // the delete button, so both are taken from that view rather than from menu items.
            inflater.inflate(R.menu.menu_selected_clocks, menu);
            View customView = menu.findItem(R.id.layoutSelectedItems).getActionView();
            mDeletionPickerText = (TextView) customView
                    .findViewById(R.id.deletionCounterPicker);
            customView.findViewById(R.id.menuDeleteClocks)
                    .setOnClickListener(mDeleteClickListener);
            // Lets the parent fragment know an action mode is active; onDestroyActionMode clears
            // the flag again.
            mWorldClockFragment.setIsInActionMode(true);
            return true;
        }

        // Called each time the action mode is shown. Always called after
        // onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hides the tabs, disables swiping between tabs and hides the menu and search buttons
            // while selecting, so the user cannot leave the list mid-selection.
            setActivityTabsVisibility(false);
            setHorizontalScrollingEnabled(false);
            showMenuButton(false);
            showSearchButton(false);
            // The counter view is re-bound each time the mode is prepared, since prepare can run
            // several times after invalidation.
            mDeleteClocksController.setDeletionCounterReference(mDeletionPickerText, CITY_MIN_DELETE);
            mDeleteClocksController.preparePopUpMenu(getActivity(), mDeletionPickerText);
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returns false because the only action is the button in the custom view, which has
            // its own click listener.
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Detaching and reattaching both the adapter and the layout manager makes the
            // RecyclerView drop its existing item views, so none keep a delete-mode appearance.
            mRecyclerView.setAdapter(null);
            mRecyclerView.setLayoutManager(null);
            mRecyclerView.setAdapter(mItemAdapter);
            mRecyclerView.setLayoutManager(mLinearLayoutManager);
            setActivityTabsVisibility(true);
            setHorizontalScrollingEnabled(true);
            showMenuButton(true);
            showSearchButton(true);
            mDeleteClocksController.leaveDeleteMode();
            mWorldClockFragment.setIsInActionMode(false);
            // The adapter is only notified when the fragment is visible; loadItems then rebuilds
            // the list from preferences.
            notifyDataSetChanged(WorldClockListFragment.this);
            loadItems();
        }

        /**
         * The listener for the delete action
         */
        final View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first visible position must be read before deleteItems changes the list,
                // otherwise undo would scroll to a position from the shortened list.
                mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
                int removedItems = mDeleteClocksController.deleteItems(mWorldClockClickHandler);

                // Plural string chosen by the number of removed items, e.g. 1 selects the singular
                // form and 3 the plural.
                String deleteMessage =
                        getResources().getQuantityString(R.plurals.citiesDeleted, removedItems);
                View rootView = getView();
                // No Snackbar when nothing was removed or the fragment has no view, so undo is
                // offered only for a real deletion.
                if (rootView != null && removedItems > 0) {
                    Snackbar deleteSnackBar = Snackbar.make(rootView, deleteMessage, Snackbar.LENGTH_LONG);
                    deleteSnackBar.setAction(R.string.undo_action, mSnackBarClickListener);
                    deleteSnackBar.getView()
                            .setBackgroundColor(view.getResources()
                                    .getColor(R.color.snackbar_background));
                    deleteSnackBar.show();
                }
            }
        };
    };

    /**
     * Backing list handed to the adapter: the home city, when set, is at index 0 and the other
     * cities follow in stored order.
     */
    private ArrayList<WorldClockItemHolder> mItemHolders = new ArrayList<>();
    /**
     * Receives the add and delete clock broadcasts registered in onResume and unregistered in
     * onPause, so it is active only while the fragment is resumed.
     */
    private BroadcastReceiver mWorldClockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleWorldClockIntent(intent);
        }
    };

    /**
     * Action mode for rearranging clocks; it has an empty menu and only hides or restores the
     * surrounding controls.
     */
    private ActionMode.Callback mMoveActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(final ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.empty_move_menu, menu);
            mWorldClockFragment.setIsInActionMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            setActivityTabsVisibility(false);
            setHorizontalScrollingEnabled(false);
            showSearchButton(false);
            showMenuButton(false);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Restores the tabs, swiping and buttons in the reverse of onPrepareActionMode, stops
            // the move controller, then reloads the list from preferences.
            setActivityTabsVisibility(true);
            setHorizontalScrollingEnabled(true);
            showSearchButton(true);
            showMenuButton(true);
            mMoveController.stopMoveMode();
            loadItems();
            mWorldClockFragment.setIsInActionMode(false);
        }
    };

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while an action mode hides
     * it.
     */
    public void showMenuButton(boolean showButton) {
        if (mMenuButton != null) {
            mMenuButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void registerWorldClockReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Alarms.ADD_CLOCK);
        filter.addAction(Alarms.DELETE_CLOCK);
        // Registered on the activity, not the application context, so onPause must unregister it
        // with the same activity.
        getActivity().registerReceiver(mWorldClockReceiver, filter);
    }

    /**
     * The cast assumes the host activity is an Organizer; the null check covers a detached
     * fragment.
     */
    private void setActivityTabsVisibility(boolean visible) {
        Organizer organizer = (Organizer) getActivity();
        if (organizer != null) {
            organizer.setTabsVisibility(visible);
        }
    }

    private void setHorizontalScrollingEnabled(boolean enabled){
        FragmentActivity activity = getActivity();
        if (activity instanceof Organizer) {
            ((Organizer) activity).setTabScrollingEnabled(enabled, Organizer.TAB_WORLD_CLOCK_INDEX);
        }
    }

    /**
     * Static helper that notifies the adapter only when the fragment is visible and its adapter
     * exists; it is a no-op otherwise.
     */
    private static void notifyDataSetChanged(WorldClockListFragment fragment) {
        if (fragment != null && fragment.isVisible() && fragment.mItemAdapter != null) {
            fragment.mItemAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflates with the device default inflater from Alarms instead of the inflater argument;
        // the same inflater is given to the item view holder factory so items match the list.
        LayoutInflater deviceInflater = Alarms.getDeviceDefaultInflaterAppContext(container);
        View rootView = deviceInflater.inflate(R.layout.worldclock_list_fragment, container, false);
        ViewGroup worldClockList = (ViewGroup) rootView.findViewById(R.id.worldClockListLayout);

        initAddMoreCitiesView(rootView);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mItemAdapter = new ItemAdapter<>();
        // Stable ids are enabled before the adapter is attached to the RecyclerView.
        mItemAdapter.setHasStableIds();
        mItemAdapter.withViewTypes(new WorldClockItemViewHolder.Factory(deviceInflater),
                null, R.layout.world_clock_list_item);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.worldClockList);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mItemAdapter);
        // The scroll listener reports back through onScrollElevationChanged, which sets the parent
        // fragment's elevation.
        mRecyclerView.addOnScrollListener(new OnScrollElevationChangeListener(this, mLinearLayoutManager));

        View emptyClockListView = rootView.findViewById(R.id.clocksEmptyView);
        emptyClockListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the empty view starts choosing a home city, because an empty list means
                // no home city exists yet.
                startSetHomeCity();
            }
        });

        View addMoreCitiesFrame = worldClockList.findViewById(R.id.clocksAddMoreCitiesFrame);
        addMoreCitiesFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAddCity();
            }
        });

        // The controllers are built before loadItems, which needs mHomeCityController and, through
        // addClockItemHolder, mWorldClockClickHandler.
        WorldClockMoveDelegate moveDelegate =
                new WorldClockMoveDelegate(this, mRecyclerView, mItemAdapter);
        mHomeCityController = new HomeCityController(worldClockList, mRecyclerView, emptyClockListView,
                addMoreCitiesFrame);
        mMoveController = new WorldClockMoveController(this, moveDelegate, mMoveActionModeCallback);
        mWorldClockClickHandler = new WorldClockClickHandler(this, mItemAdapter, mDeleteClocksController,
                mMoveController);
        // Weather updates are directed to the click handler, which is created just above.
        WeatherForecast.initialize(getActivity().getApplicationContext(), mWorldClockClickHandler);
        loadItems();

        // Highlights the home city only on a fresh start; after recreation the selection comes
        // from the saved state in onViewStateRestored.
        if (savedInstanceState == null) {
            mWorldClockClickHandler.highlightHomeCity();
        }
        calculateCityNumber();

        // The delete controller receives its handles first, then restores its selected items and
        // restarts its action mode, so a delete mode active before recreation resumes with the
        // same selection; the move controller repeats the same restore and restart order.
        mDeleteClocksController
                .initHandles(mLinearLayoutManager, this, mItemAdapter, mDeleteActionModeCallback);
        mDeleteClocksController.retrieveItemsInstanceState(savedInstanceState);
        mDeleteClocksController.restartActionMode();

        mMoveController.retrieveInstanceState(savedInstanceState);
        mMoveController.restartMoveMode();
        DatePanel.updateDatePanel(rootView);
        return rootView;
    }

    /**
     * Turns the "tap to add" text into text with an inline plus icon scaled to the text height.
     */
    private void initAddMoreCitiesView(View rootView) {
        TextView addMoreCities = (TextView) rootView.findViewById(R.id.clocksTapToAdd);
        int iconSize = Utils.getTextHeight(getActivity().getWindowManager(), addMoreCities);
        Drawable icon = Utils.getTintedDrawable(getResources(), R.drawable.ic_add_white, R
                .color.icon_background_grey);
        icon.setBounds(0, 0, iconSize, iconSize);
        String clocksCountMessage = getString(R.string.tapToAddMoreCities);
        // The message must contain the wildcard string, because indexOf returns -1 otherwise and
        // the span would start out of range.
        int iconIndex = clocksCountMessage.indexOf(getString(R.string.wildcard));

        SpannableStringBuilder builder = new SpannableStringBuilder(clocksCountMessage);
        // The image span covers two characters starting at the wildcard, so those characters are
        // drawn as the icon.
        builder.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), iconIndex, iconIndex + 2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        addMoreCities.setText(builder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Initialized with a null handler here; onCreateView and onStart pass the click handler
        // instead.
        WeatherForecast.initialize(getActivity().getApplicationContext(), null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the application context, so the time receiver registered below is tied to the
        // application and must be unregistered from it in onDestroy.
        mContext = getActivity().getApplicationContext();
        mPref = mContext.getSharedPreferences(WorldClockFragment.PREF_NAME,
                Context.MODE_PRIVATE);

        mReceiver = new Receiver();
        mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_DATE_CHANGED);
        // TIME_TICK fires every minute, which keeps the displayed clocks current while the
        // fragment exists.
        mFilter.addAction(Intent.ACTION_TIME_TICK);
        mFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        mFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        getActivity().getApplicationContext().registerReceiver(mReceiver, mFilter);
        if (savedInstanceState != null) {
            // Only restored here; the value is written back unchanged in onSaveInstanceState.
            mDeleteCityId = savedInstanceState.getInt(KEY_IS_DELETE_CITY_ITEM);
        }
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Reloads and applies any city chosen while the fragment was paused, then clears
        // mAddedIndex so the next resume does not apply it again.
        mWorldClockClickHandler.restartSelectableState();
        mIsNetworkAvailable = Utils.isNetworkAvailable(getContext());
        loadItems();
        calculateCityNumber();
        mAddedIndex = INVALID_SELECTION;

        registerWorldClockReceiver();
        // The activity's launch intent is handled the same way as a broadcast, so a city passed in
        // EXTRA_CITY is added or removed on resume, once.
        handleWorldClockIntent(getActivity().getIntent());
        // Removing the extra stops a later resume from handling the same launch intent again.
        getActivity().getIntent().removeExtra(EXTRA_CITY);
        removeHighlightIfInMoveMode();
        super.onResume();

    }

    private void removeHighlightIfInMoveMode() {
        if (mMoveController.isInMoveMode()) {
            // Highlighting and move mode are not combined, so the highlight is cleared after a
            // resume in move mode.
            mWorldClockClickHandler.selectHighlightedCity(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The action bar menu is used only in multi-window or phone landscape; in other layouts
        // the menu comes from the popup shown by showPopup.
        if (!Utils.isInMultiWindowMode(getActivity()) && !Utils.isPhoneLandscape(getActivity())) {
            return;
        }
        Organizer organizer = (Organizer) getActivity();
        // Only the world clock tab currently shown contributes menu items, so other tabs do not
        // get them.
        if (organizer.getCurrentFragment() == getParentFragment()) {
            populateMenu(inflater, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return onItemClicked(menuItem);
    }

    public void openOptionsMenu(View view) {
        showPopup(view);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; this must use the application context because
        // that is where the receiver was registered.
        getActivity().getApplicationContext().unregisterReceiver(mReceiver);
        ToastMaster.cancelToast();
        closePopupMenu();
        super.onDestroy();
    }

    @Override
    public void onScrollElevationChanged(boolean elevated) {

        Resources resources = getResources();
        // Zero elevation when the list is scrolled to the top, otherwise the container_elevation
        // dimension.
        float elevation = 0f;
        if (elevated) {
            elevation = resources.getDimension(
                    R.dimen.container_elevation);
        }
        mWorldClockFragment.setElevation(elevation);
    }

    public void closePopupMenu() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /**
     * Ends whichever of the move and delete modes is active.
     */
    public void finishActionMode() {
        mMoveController.finishActionMode();
        mDeleteClocksController.finishActionMode();
    }

    /**
     * Applies the pending city in mAddedIndex, if any, then refreshes the empty view and the
     * weather fetch. With mSetHomeLocation set, the list is rebuilt with the new home first;
     * otherwise the city is appended after a duplicate check.
     */
    private void calculateCityNumber() {
        if (mAddedIndex > SUCCESSIVE_INDEX) {
            if (mSetHomeLocation) {
                // Clearing the adapter and detaching it before clearing mItemHolders, then
                // reattaching, means the RecyclerView never draws from a list that is being
                // rebuilt.
                mItemAdapter.setItems(null);
                mRecyclerView.setAdapter(null);
                mItemHolders.clear();
                mItemAdapter.setItems(mItemHolders);
                mRecyclerView.setAdapter(mItemAdapter);
                City city = addHomeCity(mAddedIndex, true);
                // Re-adds the stored clocks but skips the new home index, so a city promoted to
                // home is not shown twice.
                addClockItems(getClockPreferenceCount(), mAddedIndex, true);

                SharedPreferences.Editor ed = mPref.edit();
                // The new home city also becomes the highlighted city.
                ed.putInt(HOME_LOCATION, mAddedIndex);
                ed.putInt(HIGHLIGHTED_CITY, mAddedIndex);
                ed.apply();

                if (!Utils.isInMultiWindowMode(getActivity())) {
                    mWorldClockClickHandler.highlightHomeCity();
                }
                mSetHomeLocation = false;
                String message = getHomeLocationMessage(city);
                Toast toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_LONG);
                ToastMaster.setToast(toast);
                toast.show();
            } else {
                // The stored count is also the next free slot. For example with a count of 3 the
                // city is written under PREF_ITEM + 3 and the count becomes 4.
                int index = getClockPreferenceCount();

                // A duplicate shows a toast, clears the pending index and returns before touching
                // preferences or refreshing the empty view.
                if (cityAlreadyExists(mAddedIndex)) {
                    mAddedIndex = INVALID_SELECTION;
                    return;
                }

                SharedPreferences.Editor ed = mPref.edit();
                ed.putInt(WorldClockFragment.PREF_COUNT, index + 1);
                ed.putInt(WorldClockFragment.PREF_ITEM + index, mAddedIndex);
                ed.putInt(HIGHLIGHTED_CITY, mAddedIndex);
                ed.apply();

                addClockItem(mAddedIndex, false, true);
                // Scrolls so the new clock, now last in the adapter, is shown; an empty adapter
                // gives -1, which smoothScrollTo ignores.
                smoothScrollTo(mItemAdapter.getItemCount() - 1);
            }
        }
        mHomeCityController.setEmpty(mItemHolders);
        // Weather is fetched only when a network is reported available and internet access is
        // confirmed.
        final boolean shouldFetch = mIsNetworkAvailable && Utils.hasInternetAccess(mContext);

        WeatherForecast.fetch(shouldFetch);
    }

    /**
     * A city matching the stored home index is always a duplicate. Other clocks are compared by
     * weatherId only when a normal city is added, since choosing a home city may take a city
     * already in the list.
     */
    private boolean cityAlreadyExists(int newCityIndex) {
        boolean cityExists = false;
        if (getHomeLocationIndex() == newCityIndex) {
            cityExists = true;
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    getResources().getString(R.string.duplicate_home_location), Toast.LENGTH_LONG);
            ToastMaster.setToast(toast);
            toast.show();
        } else if (!mSetHomeLocation) {
            for (WorldClockItemHolder holder : mItemAdapter.getItems()) {
                if (newCityIndex == ((WeatherClockItem) holder.item).city.weatherId) {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            R.string.world_clock_duplicate, Toast.LENGTH_LONG);
                    ToastMaster.setToast(toast);
                    toast.show();
                    cityExists = true;
                    break;
                }
            }
        }
        return cityExists;
    }

    private String getHomeLocationMessage(City city) {
        // A statically loaded city is named with its GMT offset strings appended; otherwise the
        // name stored in mCityName is used.
        String[] time = DateTimeUtils.getGMTString(city);
        return city.isStaticLoad ? getResources()
                .getString(R.string.set_home_location_message, city.name + " " + time[0] + time[1]) :
                getResources().getString(R.string.set_home_location_message, mCityName);
    }

    private City addHomeCity(int index, boolean shouldWritePreferences) {
        // No home city is added while HOME_LOCATION holds the sentinel, and null is returned
        // instead of a city.
        if (index == NOT_SET_HOME_LOCATION) {
            return null;
        }
        return addClockItem(index, true, shouldWritePreferences);
    }

    private City addClockItem(int index, boolean isHomeLocation, boolean shouldWritePreferences) {
        City city = CityLoader.mCities.get(index);
        if (city == null) {
            // City is not among the loaded cities, create it from its index.
            city = new City(index, !mIsNetworkAvailable);
        }
        if (shouldWritePreferences) {
            // Writes mCityName into the WeatherIcon preferences file named after mAddedIndex, the
            // pending city, whatever index was passed in.
            setNamePreference();
        }
        WeatherClockItem weatherClockItem = createWeatherClockItem(city);
        weatherClockItem.homeLocation = isHomeLocation;
        // Always appends; a home city is moved to the front inside addClockItemHolder.
        addClockItemHolder(SUCCESSIVE_INDEX, weatherClockItem, isHomeLocation);
        return city;
    }

    private void setNamePreference() {
        Context appContext = getActivity().getApplicationContext();
        String sharedPrefName = WeatherIcon.class.getSimpleName() + "_" + mAddedIndex;
        SharedPreferences settings = appContext.getSharedPreferences(sharedPrefName, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(WeatherForecast.KEY_CITY_NAME, mCityName);
        editor.apply();
    }

    /**
     * Reads size stored indexes from PREF_ITEM0 onwards; a missing key yields INVALID_SELECTION,
     * which is still passed to addClockItem unless it equals homeIndex.
     */
    private void addClockItems(int size, int homeIndex, boolean shouldWritePreferences) {
        for (int i = 0; i < size; i++) {

            int index = mPref.getInt(WorldClockFragment.PREF_ITEM + i,
                    INVALID_SELECTION);
            if (homeIndex != index) {
                addClockItem(index, false, shouldWritePreferences);
            }
        }
    }

    /**
     * Exact, case-sensitive match against the adapter's items; an empty name or a missing adapter
     * gives false.
     */
    public boolean isCityPresent(String cityName) {
        boolean result = false;
        if (!TextUtils.isEmpty(cityName) && mItemAdapter != null) {
            for (WorldClockItemHolder holder : mItemAdapter.getItems()) {
                if (cityName.equals(((WeatherClockItem) holder.item).city.name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isHomeCitySet() {
        return getHomeLocationIndex() != NOT_SET_HOME_LOCATION;
    }

    private int getHomeLocationIndex() {
        return mPref.getInt(HOME_LOCATION, NOT_SET_HOME_LOCATION);
    }

    private int getClockPreferenceCount() {
        return mPref.getInt(WorldClockFragment.PREF_COUNT, 0);
    }

    /**
     * Each city has its own preferences file named from WeatherIcon plus its weatherId, e.g.
     * "WeatherIcon_42" for id 42; it holds the offset, time zone and name read by
     * getDatePreferences.
     */
    private SharedPreferences getCityPreferences(City city) {
        String sharedPrefName = WeatherIcon.class.getSimpleName() + "_" + city.weatherId;
        SharedPreferences settings =
                getActivity().getApplicationContext().getSharedPreferences(sharedPrefName, 0);
        return settings;
    }

    /**
     * Receives time, date, time zone and locale changes; a locale change reloads the city list
     * first so names follow the new language.
     */
    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                CityLoader.loadCities(context);
            }
            final Runnable runner = new Runnable() {

                @Override
                public void run() {
                    // The update runs later through mHandler, so it checks again that the adapter
                    // exists and the fragment is still attached.
                    if (mItemAdapter != null && getActivity() != null) {
                        updateCitiesTime();
                    }
                }
            };
            mHandler.post(runner);
        }
    }

    public boolean canAddCityToList() {
        // The count includes the home city, so the limit covers every clock in the list.
        return mItemAdapter.getItemCount() < getResources().getInteger(R.integer.world_clock_max_city_number);
    }

    /**
     * Recomputes the time of every item and redraws the whole list, since each clock changes on
     * each tick.
     */
    private void updateCitiesTime() {
        for (WorldClockItemHolder holder : mItemAdapter.getItems()) {
            getCityTime(holder.item);
        }
        mItemAdapter.notifyDataSetChanged();
    }

    public void getCityTime(WeatherClockItem item) {
        getDatePreferences(mContext, item);
    }

    /**
     * Stored values override the city's own: a raw offset of INVALID_SELECTION or an empty time
     * zone name means nothing is stored and the existing value stays. Time and date are formatted
     * only when a time zone id is known, and the stored name fills an empty city name.
     */
    public void getDatePreferences(Context context, WeatherClockItem currentClock) {
        SharedPreferences cityPreferences = getCityPreferences(currentClock.city);

        int rawOffset = cityPreferences.getInt(WeatherForecast.KEY_TIME_OFFSET, INVALID_SELECTION);
        if (rawOffset != INVALID_SELECTION) {
            currentClock.city.rawOffset = rawOffset;
            currentClock.city.mIsDaylightSaving = cityPreferences.getBoolean(
                    WeatherForecast.KEY_DAYLIGHT_SAVING, false);
        }
        String timezoneId = cityPreferences.getString(WeatherForecast.KEY_TIMEZONE_NAME, "");
        if (!TextUtils.isEmpty(timezoneId)) {
            currentClock.city.timezoneId = timezoneId;
        }
        if (currentClock.city.timezoneId != null) {
            // The calendar is built in the city's zone, so the formatted time is that city's local
            // time, not the device's.
            Calendar timeForTimeZone = Calendar.getInstance(TimeZone.getTimeZone(currentClock.city.timezoneId));
            String[] time = DateTimeUtils.getTimeString(context, timeForTimeZone);
            currentClock.time = time[0];
            currentClock.ampm = time[1];
            String date = DateTimeUtils.getDateString(currentClock.city.timezoneId);
            currentClock.date = date;
        }
        if (TextUtils.isEmpty(currentClock.city.name)) {
            currentClock.city.name = cityPreferences.getString(WeatherForecast.KEY_CITY_NAME, "");
        }
    }

    /**
     * true selects Celsius, as the c menu entry passes true. The list is reloaded so the new
     * format is read back before redraw.
     */
    public void setTemperatureFormat(boolean format) {
        SharedPreferences.Editor editor = getTemperatureFormatPreference().edit();
        editor.putBoolean(KEY_TEMPERATURE_FORMAT, format);
        editor.apply();
        loadItems();
        mItemAdapter.notifyDataSetChanged();
    }

    /**
     * Only records the pending city; nothing changes until calculateCityNumber runs.
     */
    public void addCity(int index, String name) {
        mAddedIndex = index;
        mCityName = name;
    }

    /**
     * Like addCity, but the next calculateCityNumber makes this city the home city.
     */
    public void setHomeCity(int index, String name) {
        mAddedIndex = index;
        mCityName = name;
        mSetHomeLocation = true;
    }

    /**
     * Trims the name and compares it case-insensitively with each loaded city, returning the first
     * match's weatherId; -1, the same value as INVALID_SELECTION, means none matched.
     */
    public int findCityInListOfCities(String cityName) {
        for (City city : CityLoader.mCities.values()) {
            if (city != null && cityName.trim().equalsIgnoreCase(city.name)) {
                return city.weatherId;
            }
        }
        return -1;
    }

    /**
     * Handles both the add and delete broadcasts and the activity's launch intent; an intent
     * without a city name is ignored.
     */
    private void handleWorldClockIntent(Intent intent) {
        String action = intent.getAction();
        String cityName = intent.getStringExtra(EXTRA_CITY);
        if (TextUtils.isEmpty(cityName)) {
            return;
        }
        if (Alarms.ADD_CLOCK.equals(action)) {
            int position = findCityInListOfCities(cityName);
            if (position != INVALID_SELECTION) {
                // The empty name goes into mCityName, so setNamePreference stores an empty name
                // for this city.
                addCity(position, "");
                calculateCityNumber();
                // calculateCityNumber resets mAddedIndex only for duplicates, so it is cleared
                // here after a successful add as well.
                mAddedIndex = INVALID_SELECTION;
            }
        } else if (Alarms.DELETE_CLOCK.equals(action)) {
            // Removes only the first holder other than the home city whose city name matches
            // exactly, including case. No match leaves the list unchanged.
            removeItemFromArray(cityName);
            // The shortened list is written back at once, so a later loadItems does not bring the
            // city back.
            putCitiesToPreferences();
            notifyDataSetChanged(WorldClockListFragment.this);
        }
    }

    private void removeItemFromArray(String cityName) {
        WorldClockItemHolder holderToRemove = null;
        for (WorldClockItemHolder holder : mItemHolders) {
            // The home city is not deleted here, as in removeSelectedItems.
            if (!((WeatherClockItem) holder.item).homeLocation
                    && ((WeatherClockItem) holder.item).city.name.equals(cityName)) {
                holderToRemove = holder;
                break;
            }
        }
        if (holderToRemove != null) {
            mItemHolders.remove(holderToRemove);
        }
    }

    /**
     * Sets the weather forecast item's checked state from the "weather_forecast" flag in the
     * "world_clock" preferences, defaulting to unchecked.
     */
    public void prepareMenu(Menu menu) {
        if (menu.findItem(R.id.menu_item_world_clock_weather_forecast) != null) {
            SharedPreferences settings =
                    getActivity().getApplicationContext().getSharedPreferences("world_clock", 0);

            menu.findItem(R.id.menu_item_world_clock_weather_forecast).setChecked(
                    settings.getBoolean("weather_forecast", false));
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart, so forecast handling runs only while the fragment is started.
        WeatherForecast.deInitialize();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        WeatherForecast.initialize(getActivity().getApplicationContext(), mWorldClockClickHandler);
    }

    /**
     * Rebuilds mItemHolders from preferences: the home city first, then each stored clock except
     * one equal to the home index. The temperature format is read first so new items use it.
     */
    public void loadItems() {
        if (getActivity() == null) {
            return;
        }
        mItemHolders.clear();
        retrieveTemperatureFormat();

        int homeCity = getHomeLocationIndex();
        addHomeCity(homeCity, false);
        int numberOfClocks = getClockPreferenceCount();
        addClockItems(numberOfClocks, homeCity, false);
        // The same list object is given to the adapter each time, so later changes to mItemHolders
        // reach it once notified.
        mItemAdapter.setItems(mItemHolders);
        mHomeCityController.setEmpty(mItemHolders);
    }

    private void setMenuVisible(PopupMenu menu, int id, boolean visible) {
        menu.getMenu().findItem(id).setVisible(visible);
    }

    /**
     * Overrides the delete visibility set in populateMenu so the entry is also hidden while delete
     * mode is active.
     */
    private void showDeleteMenu(PopupMenu popupMenu) {
        setMenuVisible(popupMenu, R.id.menu_item_world_clock_delete,
                mItemAdapter.getItemCount() > 1 && !mDeleteClocksController.isInDeleteMode());
    }

    public void showPopup(View view) {
        // A fresh PopupMenu is built on every call and kept in mPopup so closePopupMenu and
        // onDestroy can dismiss it.
        Context context = Alarms.getDeviceSimplePopupThemedContext(getActivity().getApplicationContext());
        mPopup = new PopupMenu(context, view, Gravity.END);
        Menu menu = mPopup.getMenu();
        MenuInflater inflater = mPopup.getMenuInflater();
        populateMenu(inflater, menu);
        // Search is hidden in the popup because the separate search button covers it.
        mPopup.getMenu().findItem(R.id.menu_item_world_clock_search).setVisible(false);
        mPopup.getMenu().findItem(R.id.menu_item_world_clock_rearrange).setVisible(mItemHolders.size() > CITY_MIN_MOVE);
        mPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onItemClicked(item);
            }
        });
        showDeleteMenu(mPopup);
        toggleTemperatureMenu(mPopup);
        mPopup.show();
    }

    private void toggleTemperatureMenu(PopupMenu menu) {
        boolean isCelsius = WeatherForecast.isCelsius();
        // Only the unit that is not current is offered: with Celsius active, the Fahrenheit entry
        // is shown.
        setMenuVisible(menu, R.id.menu_item_world_clock_c, !isCelsius);
        setMenuVisible(menu, R.id.menu_item_world_clock_f, isCelsius);
    }

    private SharedPreferences getTemperatureFormatPreference() {
        SharedPreferences temperatureFormat = getActivity().getApplicationContext()
                .getSharedPreferences("world_clock_temperature_format", Context.MODE_PRIVATE);
        // Each call also hands the preferences to WeatherForecast, so retrieveTemperatureFormat
        // and setTemperatureFormat keep it updated.
        WeatherForecast.setTemperaturePreference(temperatureFormat);
        return temperatureFormat;
    }

    private void retrieveTemperatureFormat() {
        SharedPreferences pref = getTemperatureFormatPreference();
        // When nothing is stored, the default unit comes from resources.
        boolean isCelsiusDefault = WeatherUtils.isDefaultCelsius(getResources());
        WeatherForecast.setCelsiusFormat(pref.getBoolean(KEY_TEMPERATURE_FORMAT, isCelsiusDefault));
    }

    private void populateMenu(MenuInflater inflater, Menu menu) {
        inflater.inflate(R.menu.menu_worldclock_list, menu);
        boolean isCelsius = WeatherForecast.isCelsius();
        menu.findItem(R.id.menu_item_world_clock_c).setVisible(!isCelsius);
        menu.findItem(R.id.menu_item_world_clock_f).setVisible(isCelsius);
        prepareMenu(menu);
        // The weather forecast entry is shown only when the customization config enables data
        // usage display.
        menu.findItem(R.id.menu_item_world_clock_weather_forecast).setVisible(getCustomShowDataUsage());
        int itemCount = mItemHolders.size();
        menu.findItem(R.id.menu_item_world_clock_delete).setVisible(itemCount > CITY_MIN_DELETE);
        menu.findItem(R.id.menu_item_world_clock_rearrange).setVisible(itemCount > CITY_MIN_MOVE);
    }

    private boolean getCustomShowDataUsage() {
        return CustomizeConfig.getInstance().getShowDataUsage(getActivity());
    }

    /**
     * Returns false when detached or for unknown ids, so other handlers may process the item;
     * known ids return true.
     */
    public boolean onItemClicked(MenuItem item) {
        boolean result = false;
        if (getActivity() == null) {
            return result;
        }
        result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_world_clock_search:
                // With no clocks the search entry starts choosing a home city instead, because the
                // first city must be the home city.
                if (mItemAdapter.getItemCount() > 0) {
                    startAddCity();
                } else {
                    startSetHomeCity();
                }
                break;
            case R.id.menu_item_world_clock_c:
                setTemperatureFormat(true);
                break;
            case R.id.menu_item_world_clock_set_home:
                startSetHomeCity();
                break;
            case R.id.menu_item_world_clock_f:
                setTemperatureFormat(false);
                break;
            case R.id.menu_item_world_clock_rearrange:
                if (mWorldClockFragment != null) {
                    // The highlight is cleared before entering or leaving move mode, matching
                    // removeHighlightIfInMoveMode.
                    mWorldClockClickHandler.selectHighlightedCity(false);
                    if (mMoveController.isInMoveMode()) {
                        mMoveController.stopMoveMode();
                    } else {
                        mMoveController.startMoveMode();
                    }
                }
                break;
            case R.id.menu_item_world_clock_delete:
                if (mWorldClockFragment != null) {
                    mDeleteClocksController.initActionMode();
                }
                break;
            case R.id.menu_launcher_deskclock:
                Intent intent = new Intent(getActivity(), ICSDeskClock.class);
                // NEW_TASK is needed because the activity is started from the application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                break;
            case R.id.menu_item_world_clock_weather_forecast:
                Context appContext = getActivity().getApplicationContext();
                SharedPreferences settings = appContext.getSharedPreferences("world_clock", 0);
                SharedPreferences.Editor editor = settings.edit();
                // The stored flag becomes the opposite of the current checked state, and
                // prepareMenu reads it to check the item next time.
                editor.putBoolean("weather_forecast", !item.isChecked()).apply();
                break;
            default:
                result = false;
        }
        return result;
    }

    private void startAddCity() {
        if (mWorldClockFragment != null) {
            mWorldClockFragment.showAddCityFragment();
        }
    }

    private void startSetHomeCity() {
        if (mWorldClockFragment != null) {
            mWorldClockFragment.showSetHomeCityFragment();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerWorldClockReceiver in onResume.
        getActivity().unregisterReceiver(mWorldClockReceiver);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The delete, move and selection state are read again after view restoration.
        mDeleteClocksController.retrieveItemsInstanceState(savedInstanceState);
        mMoveController.retrieveInstanceState(savedInstanceState);
        mWorldClockClickHandler.retrieveSelectedState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Controller state is saved only when visible; mDeleteCityId is saved in all cases.
        if (isVisible()) {
            mDeleteClocksController.saveItemsInstanceState(outState);
            mMoveController.saveInstanceState(outState);
            mWorldClockClickHandler.saveSelectedState(outState);
        }
        outState.putInt(KEY_IS_DELETE_CITY_ITEM, mDeleteCityId);
        super.onSaveInstanceState(outState);
    }

    public WeatherClockItem createWeatherClockItem(City city) {
        WeatherClockItem weatherClockItem = new WeatherClockItem(city);
        getCityTime(weatherClockItem);
        // Registers the item with the forecast so it receives weather data.
        WeatherForecast.getInstance().addWeatherContender(weatherClockItem);
        return weatherClockItem;
    }

    /**
     * A home city goes to index 0. With SUCCESSIVE_INDEX the holder is appended; any other index
     * only marks a restore, and the real position comes from WeatherForecast.
     */
    private void addClockItemHolder(int index, WeatherClockItem clockItem, boolean isHomeCity) {
        WorldClockItemHolder clockItemViewHolder = new WorldClockItemHolder(clockItem, mWorldClockClickHandler);
        if (isHomeCity) {
            mItemHolders.add(0, clockItemViewHolder);
        } else {
            if (index == SUCCESSIVE_INDEX) {
                mItemHolders.add(clockItemViewHolder);
            } else {
                index = WeatherForecast.getPositionForCity(((WeatherClockItem) clockItemViewHolder.item).city);
                mItemHolders.add(index, clockItemViewHolder);
            }
        }
        // A holder whose weatherId equals HIGHLIGHTED_CITY (0 when unset) becomes the highlighted
        // city, except in multi-window mode or before the adapter has items.
        if (mItemAdapter.getItems() != null && !Utils.isInMultiWindowMode(getActivity()) &&
                ((WeatherClockItem) clockItemViewHolder.item).city.weatherId ==
                        mPref.getInt(WorldClockListFragment.HIGHLIGHTED_CITY, 0)) {
            mWorldClockClickHandler.setHighlightedCityHolder(clockItemViewHolder);
            mWorldClockClickHandler.selectHighlightedCity(true);
        }
    }

    public void setMenuButton(View menuButton) {
        mMenuButton = menuButton;
    }

    public void setParentFragment(WorldClockFragment fragment) {
        mWorldClockFragment = fragment;
    }

    public void setSearchButton(View searchButton) {
        mSearchButton = searchButton;
    }

    public void showSearchButton(boolean showButton) {
        if (mSearchButton != null) {
            mSearchButton.setVisibility(showButton ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Places the position at the top of the list with no offset; negative positions are ignored.
     */
    public void smoothScrollTo(int position) {
        if (position >= 0) {
            mLinearLayoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Removes the selected clocks from the list, leaving the item at index 0 untouched.
     *
     * @param position Number of list positions to check for selected items
     */
    public void removeSelectedItems(int position, SparseArray<WeatherClockItem> weatherClockItemArray) {
        // Iterates from the end toward 1 so each removal does not shift indexes still to be
        // checked; index 0 is never reached.
        for (int i = position - 1; i > 0; i--) {
            WeatherClockItem clockItem = weatherClockItemArray.get(i, null);
            if (clockItem != null && i < mItemHolders.size()) {
                mItemHolders.remove(i);
                WeatherForecast.removeWeatherForCity(clockItem.city);
                // The click handler decides from the removed item whether the home city should be
                // highlighted again.
                mWorldClockClickHandler.shouldHighlightHomeCity(clockItem);
            }
        }
        // Preferences are rewritten from the shortened list before loadItems rebuilds the list
        // from them.
        putCitiesToPreferences();
        if (mItemAdapter != null && isVisible()) {
            mItemAdapter.notifyDataSetChanged();
            mHomeCityController.setEmpty(mItemHolders);
        }
        loadItems();
    }

    /**
     * Restores previously removed clocks, skipping the item at index 0.
     * @param position Number of list positions to check for removed items
     */
    public void restoreRemovedItems(int position, SparseArray<WeatherClockItem> weatherClockItemArray) {
        // Ascending order lets restored holders be inserted in order; the position index itself is
        // not reused by addClockItemHolder.
        for (int i = 1; i < position; i++) {
            WeatherClockItem clockItem = weatherClockItemArray.get(i, null);
            if (clockItem != null) {
                WeatherForecast.restoreWeatherForCity(i, clockItem.city, clockItem.weatherInfo);
                addClockItemHolder(i, clockItem, false);
            }
        }
        // Persists the list with the restored clocks, then reloads it from preferences.
        putCitiesToPreferences();
        loadItems();
        if (mItemAdapter != null && isVisible()) {
            mItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rewrites the whole preferences file from mItemHolders. The home and highlighted values are
     * read before clear() wipes them and written back; the cities version is also rewritten after
     * the clear.
     */
    public void putCitiesToPreferences() {
        int homeCityIndex = mPref.getInt(HOME_LOCATION, NOT_SET_HOME_LOCATION);
        SharedPreferences.Editor ed = mPref.edit();

        int highlightedCity = mPref.getInt(WorldClockListFragment.HIGHLIGHTED_CITY, 0);
        ed.clear();
        CityLoader.persistCitiesVersion(ed);
        int locationKey = 0;
        int count = mItemHolders.size();
        int startIndex = 0;
        // With a home city set, holder 0 is taken as the home city and skipped, so 4 holders give
        // a count of 3 stored under item_0 to item_2.
        if (homeCityIndex != WorldClockListFragment.NOT_SET_HOME_LOCATION) {
            ed.putInt(HOME_LOCATION, homeCityIndex);
            startIndex++;
            count--;
        }
        ed.putInt("count", count);

        for (int i = startIndex; i < mItemHolders.size(); i++) {
            // Prefers the city's position in the loaded list and falls back to its weatherId when
            // it is not found.
            int locationId = City.findInList(((WeatherClockItem) mItemHolders.get(i).item).city);
            if (locationId == -1) {
                locationId = ((WeatherClockItem) mItemHolders.get(i).item).city.weatherId;
            }
            ed.putInt("item_" + locationKey, locationId);
            locationKey++;
        }
        ed.putInt(HIGHLIGHTED_CITY, highlightedCity);
        ed.apply();
    }
}
