/*
 * Lets the user pick a city, either from an online location search or, when there was no network
 * with internet access at creation, by prefix-filtering a static list of loaded cities. Online,
 * typing and submitting start a SearchLocationsAsyncTask, and its result comes back through the
 * listener callbacks into the online adapter. Offline, typing drives the static adapter's Filter.
 * Tapping a row stores its weather id in mSelectedPos, and finish() hands that id to the wrapping
 * activity or to the parent WorldClockFragment. Search view expansion, query text and keyboard
 * state are captured in onPause and onSaveInstanceState and reapplied each time setupActionBar
 * builds the menu.
 */
package com.sonyericsson.organizer.worldclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.weather.CustomizationSingleton;
import com.sonyericsson.organizer.worldclock.weather.SinaWeatherBroker;
import com.velnenor.accuweather.WeatherLocation;
import com.velnenor.accuweather.WeatherLocationListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchCityFragment extends Fragment implements WeatherLocationListener {

    public static final int REQ_ADD_CITY = 1;
    public static final int REQ_SET_HOME = 2;
    public static final String TAG = SearchCityFragment.class.getSimpleName();
    protected static final String KEY_REQUEST = "keyRequest";
    private static final String KEY_CURRENT_QUERY = "keyCurrentQuery";
    private static final String KEY_SHOW_SEARCH_VIEW_PHONE = "keyShowSearchViewPhone";
    private static final String KEY_STARTED_BY_WRAPPER = "keyStartedByWrapper";
    /**
     * Weather id of the tapped row, not a list index; -1 until a row is chosen.
     */
    private int mSelectedPos = -1;
    /**
     * Set through setParentFragment; finish() uses it only when the fragment was not started by
     * the wrapper activity.
     */
    private WorldClockFragment mWorldClockFragment = null;
    /**
     * REQ_ADD_CITY or REQ_SET_HOME from the arguments; it selects the title and is passed back to
     * the parent on finish.
     */
    private int mCallRequest;
    private String mCurrentQuery = "";
    private Menu mMenu = null;
    /**
     * Cleared on the first onCreateView, so only later view recreations ask the parent to reload
     * its options menu.
     */
    private boolean mIsFirstInstance = true;
    /**
     * Whether the input method was accepting text at the last onPause; when true, setupActionBar
     * reopens the keyboard.
     */
    private boolean mKeyboardShowing = false;
    private boolean mSearchItemExpandedMobile = false;
    private boolean mSearchItemExpandedTablet = true;
    /**
     * Sampled only in onCreate; it decides which adapter is shown and whether typing searches
     * online or filters locally.
     */
    private boolean mIsNetworkAvailable = false;
    private boolean mStartedByWrapper;
    private RecyclerView mSearchList;
    private SearchLocationsStaticAdapter mStaticSearchAdapter;
    private SearchLocationsAccuweatherAdapter mAccuweatherSearchAdapter;
    /**
     * Most recent search; each query change or submit cancels it and replaces it with a new task.
     */
    private SearchLocationsAsyncTask mSearchLocationsAsyncTask;

    /**
     * Puts the saved query back into the field without submitting it.
     */
    private void expandSearchView(final SearchView searchView) {
        searchView.setQuery(mCurrentQuery, false);
    }

    /**
     * With a wrapper, the chosen name is looked up in the online adapter by weather id, because
     * that adapter's map is keyed by city id; offline an empty name is returned. Otherwise the
     * request code and id go to the parent, which is then told to go back.
     */
    private void finish() {
        if (mStartedByWrapper) {
            FragmentWrapperActivity activity = (FragmentWrapperActivity) getActivity();
            activity.setReturnData(mIsNetworkAvailable ? mAccuweatherSearchAdapter.getItem(mSelectedPos).name : "", mSelectedPos);
            activity.finish();
        } else if (mWorldClockFragment != null) {
            mWorldClockFragment.onSearchCityClosed(mCallRequest, mSelectedPos, "");
            mWorldClockFragment.onBackPressed();
        } else {
            Log.w(TAG, ": Parent is null!");
        }
    }

    /**
     * Returns the weather id of a loaded city whose name equals the trimmed query, ignoring case;
     * if names repeat, the first one met in the map's iteration order wins. With no match it shows
     * a not-found dialog and returns -1.
     */
    private int getCityPos(String query) {
        for (City city: CityLoader.mCities.values()) {
            if (query.trim().equalsIgnoreCase(city.name)) {
                return city.weatherId;
            }
        }

        new AlertDialog.Builder(getActivity(), R.style.DefaultDialogStyle)
                .setTitle(R.string.world_clock)
                .setMessage(R.string.world_clock_not_found)
                .setPositiveButton(R.string.world_clock_dialog_ok_button, null)
                .show();

        return -1;
    }

    /**
     * Any request other than REQ_ADD_CITY gets the set-home title.
     */
    private String getTitleString(Activity activity) {
        if (mCallRequest == REQ_ADD_CITY) {
            return activity.getResources().getString(R.string.add_new);
        }
        return activity.getResources().getString(R.string.set_home_location);
    }

    /**
     * The arguments stored here are read back in onCreateView, not in onCreate.
     */
    public static SearchCityFragment newInstance(int request, boolean startedByWrapper) {

        SearchCityFragment searchCityFragment = new SearchCityFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_REQUEST, request);
        args.putBoolean(KEY_STARTED_BY_WRAPPER, startedByWrapper);
        searchCityFragment.setArguments(args);
        return searchCityFragment;
    }

    /**
     * Snapshot taken on pause so setupActionBar can rebuild the same search view state; it does
     * nothing until a menu exists.
     */
    private void saveState() {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(R.id.city_search);
            if (item != null) {
                mKeyboardShowing = ((InputMethodManager)
                        getActivity().getApplicationContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .isAcceptingText();
                mSearchItemExpandedMobile = item.isActionViewExpanded();
                try {
                    SearchView searchView = ((SearchView) item.getActionView());
                    // A missing view or an empty query resets the saved query to empty.
                    if (searchView != null && !searchView.getQuery().toString().isEmpty()) {
                        mCurrentQuery = searchView.getQuery().toString();
                    } else {
                        mCurrentQuery = "";
                    }
                } catch (NullPointerException npe) {
                    Log.d(TAG,
                            "SearchView returned null, "
                                    + "probably because closeSearchView() has been called");
                }
            }
        }
    }

    private void showKeyboardForSearchView(final SearchView searchView) {
        // Phones toggle the soft keyboard; tablets only move focus to the field.
        if (!Organizer.isTabletMode()) {
            ((InputMethodManager) getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        searchView.requestFocus();
    }

    /**
     * cancel(false) lets a running request complete, but AsyncTask then skips onPostExecute, so a
     * superseded result never reaches the listener callbacks.
     */
    public void cancelAsyncTask() {
        if (mSearchLocationsAsyncTask != null
                && mSearchLocationsAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mSearchLocationsAsyncTask.cancel(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restore runs before super.onCreate. A restored non-null query reopens the tablet search
        // view.
        if (savedInstanceState != null) {
            mCurrentQuery = savedInstanceState.getString(KEY_CURRENT_QUERY);
            mSearchItemExpandedTablet = mCurrentQuery != null;
            mSearchItemExpandedMobile = savedInstanceState.getBoolean(KEY_SHOW_SEARCH_VIEW_PHONE);
        }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Online search needs both a connected network and real internet access.
        mIsNetworkAvailable = Utils.isNetworkAvailable(getContext()) && Utils.hasInternetAccess(getContext());
        // If the phone search item was not saved as expanded, it starts expanded exactly when the
        // network is usable.
        if (!mSearchItemExpandedMobile) {
            mSearchItemExpandedMobile = mIsNetworkAvailable;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host must be an AppCompatActivity for this cast.
        setupActionBar((AppCompatActivity) getActivity(), menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // mCallRequest set here is what getTitleString reads when the action bar title is built.
        Bundle args = getArguments();
        if (args != null) {
            mStartedByWrapper = args.getBoolean(KEY_STARTED_BY_WRAPPER);
            mCallRequest = args.getInt(KEY_REQUEST);
            setMenuVisibility(true);
        }

        LayoutInflater mInflater = Alarms.getDeviceDefaultInflaterAppContext(container);
        View view = mInflater.inflate(R.layout.search_city, container, false);

        int backgroundDrawableResource = Alarms.getBackgroundDrawableResource(getActivity()
                .getTheme());
        // A resource id of 0 means the theme supplies no background, so the default is kept.
        if (backgroundDrawableResource != 0) {
            view.setBackgroundResource(backgroundDrawableResource);
        }

        // On these versions the call is made again, also only for a resource the theme supplies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N && backgroundDrawableResource != 0) {
            view.setBackgroundResource(backgroundDrawableResource);
        }

        // Both adapters are always created so either can be attached later; the online one starts
        // with an empty map.
        mStaticSearchAdapter = new SearchLocationsStaticAdapter(getActivity());
        mAccuweatherSearchAdapter = new SearchLocationsAccuweatherAdapter(getActivity(), new HashMap());

        mSearchList = (RecyclerView) view
                .findViewById(R.id.search_list);
        mSearchList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // mCities is still the same list object as mAllCities here, so this sort also orders the
        // full list the filter scans, and filtered results keep alphabetical order.
        Collections.sort(mStaticSearchAdapter.mCities, City.NameComparator);

        if (mIsNetworkAvailable) {
            mSearchList.setAdapter(mAccuweatherSearchAdapter);
        } else {
            mSearchList.setAdapter(mStaticSearchAdapter);
        }
        // The fragment instance can outlive its view; on a recreated view the parent rebuilds its
        // menu so the search item is set up again.
        if (mIsFirstInstance) {
            mIsFirstInstance = false;
        } else if ((getParentFragment() != null)) {
            ((WorldClockFragment) getParentFragment()).requestReloadOptionsMenu();
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Home relaunches the world clock activity by class name; CLEAR_TOP removes activities
            // above it when it is already in the task.
            case android.R.id.home:
                Intent startWorldClock = new Intent();
                startWorldClock.setClassName(getActivity().getApplicationContext(),
                        "com.sonyericsson.organizer.Organizer_WorldClock");
                startWorldClock.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startWorldClock);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super.onPause, while the menu and its search view still exist.
        saveState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_CURRENT_QUERY, mCurrentQuery);
        outState.putBoolean(KEY_SHOW_SEARCH_VIEW_PHONE, mSearchItemExpandedMobile);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // A search still running when the fragment stops delivers no result afterwards.
        cancelAsyncTask();
        super.onStop();
    }

    @Override
    public void onWeatherLocationUpdateFailed() {
        // Online, an empty list is shown; offline, the static list is put back.
        if (mIsNetworkAvailable) {
            mAccuweatherSearchAdapter.clear();
            mSearchList.setAdapter(mAccuweatherSearchAdapter);
        } else {
            mSearchList.setAdapter(mStaticSearchAdapter);
        }

    }

    @Override
    public void onWeatherLocationUpdateFinished(List<WeatherLocation> locations) {
        // The task can finish after the fragment is detached; with no activity the result is
        // dropped.
        if (getActivity() != null) {
            mAccuweatherSearchAdapter.clear();
            mAccuweatherSearchAdapter.addAll(locations);
            mSearchList.setAdapter(mAccuweatherSearchAdapter);
            // addAll only shows its toast for a non-empty list, so an empty result shows just this
            // one.
            if (locations.isEmpty()) {
                Toast.makeText(getActivity(), R.string.world_clock_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setParentFragment(WorldClockFragment fragment) {
        mWorldClockFragment = fragment;
    }

    /**
     * Called every time the menu is created: it rebuilds the custom title and search item and
     * wires the listeners that start searches. A null menu leaves everything untouched.
     */
    public void setupActionBar(final AppCompatActivity activity, Menu menu, MenuInflater inflater) {
        if (menu != null) {
            mMenu = menu;

            ActionBar actionBar = activity.getSupportActionBar();

            // Shows only the custom view, so the custom title replaces the default one.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            LayoutInflater inflaterActionBar = activity.getLayoutInflater();
            View titleActionBar = inflaterActionBar.inflate(R.layout.actionbar_search_city, null);
            TextView title = (TextView) titleActionBar.findViewById(R.id.city_search_title);

            title.setText(getTitleString(activity));
            actionBar.setCustomView(titleActionBar);

            MenuItem item = menu.findItem(R.id.city_search);

            // The menu is inflated only when the item is absent, so repeated calls add no
            // duplicate search item.
            if (item == null) {
                inflater.inflate(R.menu.search_city_menu, menu);
                item = menu.findItem(R.id.city_search);
            }

            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);

            // Tablets recolour the search button; phones put the icon on the item and shrink the
            // magnifier inside the field to zero size and hide it.
            if (Organizer.isTabletMode()) {
                ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.ic_search_white);
            } else {
                item.setIcon(R.drawable.ic_search_white);
                ImageView imageViewPhone = (ImageView) searchView.findViewById(R.id.search_mag_icon);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0);
                imageViewPhone.setLayoutParams(lp);
                imageViewPhone.setVisibility(View.GONE);
            }

            MenuItemCompat.OnActionExpandListener listener = new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    mSearchItemExpandedMobile = false;
                    mSearchItemExpandedTablet = false;
                    mCurrentQuery = "";
                    mKeyboardShowing = false;
                    if (Utils.isNetworkAvailable(getContext())) {
                        ActionBar actionBar = activity.getSupportActionBar();

                        if (actionBar != null) {
                            actionBar.hide();
                        }
                        getActivity().finish();
                    }

                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true;
                }
            };
            MenuItemCompat.setOnActionExpandListener(item, listener);

            SearchView.OnQueryTextListener textListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity()
                            .getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }

                    if (mIsNetworkAvailable) {
                        cancelAsyncTask();

                        mSearchLocationsAsyncTask = new SearchLocationsAsyncTask(
                                getActivity().getApplicationContext(),
                                SearchCityFragment.this, false);
                        mSearchLocationsAsyncTask.execute(query);
                    }
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    if (mIsNetworkAvailable) {
                        cancelAsyncTask();

                        mSearchLocationsAsyncTask = new SearchLocationsAsyncTask(
                                getActivity().getApplicationContext(),
                                SearchCityFragment.this, true);
                        mSearchLocationsAsyncTask.execute(newText);
                    } else {
                        if (mStaticSearchAdapter != null) {
                            mStaticSearchAdapter.getFilter().filter(newText);
                        }
                    }
                    return true;
                }

            };
            searchView.setOnQueryTextListener(textListener);

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    mSearchItemExpandedMobile = false;
                    mSearchItemExpandedTablet = false;
                    return false;
                }
            });

            searchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchItemExpandedMobile = true;
                    mSearchItemExpandedTablet = true;
                }
            });

            // The keyboard shows a Done action instead of a search action.
            searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);

            searchView.setQueryHint(activity.getString(R.string.search_city_title_text));
            // Saved state is reapplied in order: expand the phone item, restore the query on
            // tablets, and if the keyboard was up, reset an empty query and show the keyboard.
            if (mSearchItemExpandedMobile) {
                item.expandActionView();
            }
            if (mSearchItemExpandedTablet) {
                expandSearchView(searchView);
            }
            if (mKeyboardShowing) {
                if (mCurrentQuery.isEmpty()) {
                    expandSearchView(searchView);
                }
                showKeyboardForSearchView(searchView);

            }
        }
    }

    /**
     * mAllCities holds every city allowed for the region; mCities is the list currently shown and
     * is replaced by filter results.
     */
    private class SearchLocationsStaticAdapter
            extends RecyclerView.Adapter<SearchLocationsStaticAdapter.LocationsViewHolder>
            implements Filterable {

        public ArrayList<City> mCities = null;
        public ArrayList<City> mAllCities = null;
        public final Filter mFilter = new SerachFilter();

        public SearchLocationsStaticAdapter(Context context) {
            addCities(context);
        }

        /**
         * mAllCities is reused if it exists, so the list reference held by mCities stays valid.
         */
        private void addCities(Context context) {
            if (mAllCities == null) {
                mAllCities = new ArrayList<City>(CityLoader.mCities.size());
            } else {
                mAllCities.clear();
            }

            // With the overlay available, the region string must equal the first entry of the
            // region array; otherwise the customization region must be "sina". When either holds,
            // only cities that SinaWeatherBroker supports in China are kept.
            boolean shouldUseSina =
                    AlarmUtil.isOverlayAvailable()
                            ?
                            context.getResources()
                                    .getString(R.string.region)
                                    .equals(
                                            context.getResources()
                                                    .getStringArray(R.array.region)[0])
                            :
                            "sina".equals(CustomizationSingleton
                                    .getInstance()
                                    .getRegion(context));

            for (City city : CityLoader.mCities.values()) {
                if (shouldUseSina) {
                    if (SinaWeatherBroker.isTheCitySupportedInChina(context, city.stringId)) {
                        mAllCities.add(city);
                    }
                } else {
                    mAllCities.add(city);
                }
            }

            // Until the first filter, the shown list and the full list are the same object.
            mCities = mAllCities;
        }

        @Override
        public void onBindViewHolder(LocationsViewHolder holder, int position) {

            City city = mCities.get(position);

            holder.cityName.setText(city.name);
            // Element 0 goes to the sign view and element 1 to the zone view.
            String[] gmtString = DateTimeUtils.getGMTString(city);
            holder.cityZonePlusMinus.setText(gmtString[0]);
            holder.cityTz.setText(gmtString[1]);
            // Kept on the holder so the click listener knows which city was tapped.
            holder.weatherId = city.weatherId;
        }

        /**
         * Returns the position itself, which convertResultToString uses as an index into mCities.
         */
        public Object getItem(int position) {
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public LocationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.world_clock_search_item, parent, false);
            return new LocationsViewHolder(view);
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        @Override
        public int getItemCount() {
            return mCities != null ? mCities.size() : 0;
        }

        public class LocationsViewHolder extends RecyclerView.ViewHolder {

            TextView cityName;
            TextView cityZonePlusMinus;
            TextView cityTz;
            Integer weatherId;

            public LocationsViewHolder(View itemView) {
                super(itemView);

                cityName = (TextView) itemView.findViewById(R.id.search_city_name);
                cityZonePlusMinus = (TextView) itemView.findViewById(R.id.search_city_plus_minus);
                cityTz = (TextView) itemView.findViewById(R.id.search_city_tz);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A negative weather id makes the tap do nothing.
                        mSelectedPos = weatherId;
                        if (mSelectedPos >= 0) {
                            mCurrentQuery = "";
                            finish();
                        }
                    }
                });
            }
        }

        public class SerachFilter extends Filter {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // resultValue must be an Integer index into the currently shown list.
                return mCities.get(((Integer) resultValue)).name;
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                if (constraint != null && constraint.length() != 0) {
                    String witchLetters = constraint.toString().toLowerCase(Locale.getDefault()).trim();
                    ArrayList<City> tempList;
                    ArrayList<City> allCities = mAllCities;
                    int count = allCities.size();
                    tempList = new ArrayList<City>(count);
                    for (City city : allCities) {
                        if (city.name.toLowerCase(Locale.getDefault()).startsWith(witchLetters)) {
                            tempList.add(city);
                        }
                    }
                    results.values = tempList;
                    results.count = tempList.size();
                } else {
                    results.values = mAllCities;
                    results.count = mAllCities.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and swaps in the new list; zero matches still clears the
                // view and shows a toast.
                mCities = (ArrayList<City>) results.values;
                if (results.count == 0) {
                    Toast.makeText(getActivity(), R.string.world_clock_not_found, Toast.LENGTH_SHORT).show();
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * mLocationsListData maps city id to location; mIndicesMapping maps row number to city id, so
     * rows stay contiguous.
     */
    private class SearchLocationsAccuweatherAdapter
            extends RecyclerView.Adapter<SearchLocationsAccuweatherAdapter.LocationsViewHolder> {

        private HashMap<Integer, WeatherLocation> mLocationsListData;
        private HashMap<Integer, Integer> mIndicesMapping = new HashMap();

        public SearchLocationsAccuweatherAdapter(Context context, HashMap weatherLocationHashMap) {
            mLocationsListData = weatherLocationHashMap;
        }

        /**
         * For the ids "10", "x", "20": "x" fails to parse (errCnt 1), 10 becomes row 0 and 20
         * becomes row 1. A repeated id replaces the stored location but adds no row.
         */
        private void addAll(List<WeatherLocation> weatherLocations) {
            mIndicesMapping.clear();
            mLocationsListData.clear();
            int errCnt = 0;
            for (int i = 0; i < weatherLocations.size(); i++) {
                WeatherLocation temp = weatherLocations.get(i);
                try {
                    Integer intCityId = Integer.parseInt(temp.cityId);
                    // Rows are numbered by the ids kept, so a skipped entry leaves no gap.
                    if (mLocationsListData.put(intCityId, temp) == null) {
                        mIndicesMapping.put(mLocationsListData.size() - 1, intCityId);
                    }
                } catch (NumberFormatException nfe) {
                    errCnt++;
                }
            }
            // A toast appears only when every entry in a non-empty list failed to parse.
            if (errCnt == weatherLocations.size() && !weatherLocations.isEmpty()) {
                Toast.makeText(getContext(), R.string.world_clock_not_found, Toast.LENGTH_SHORT).show();
            }
            notifyDataSetChanged();
        }

        public void clear() {
            int count = mLocationsListData.size();
            mLocationsListData.clear();
            // Tells the view that every previously shown row was removed.
            notifyItemRangeRemoved(0, count);
        }

        /**
         * position is a city id key, not a row number, which is why finish() can pass mSelectedPos
         * here.
         */
        public WeatherLocation getItem(int position) {
            return mLocationsListData.get(position);
        }

        @Override
        public int getItemCount() {
            // Counts distinct parsed city ids, which equals the number of mapped rows.
            return mLocationsListData.size();
        }

        @Override
        public void onBindViewHolder(LocationsViewHolder holder, int position) {

            StringBuilder builder = new StringBuilder();
            // The row is first mapped to its city id, then to the location; the second line reads
            // "country (state)".
            int index = mIndicesMapping.get(position);
            WeatherLocation locationData = mLocationsListData.get(index);

            builder.append(locationData.country).append(" (").append(locationData.state).append(")");

            holder.mCityName.setText(locationData.name);
            holder.mCountryName.setText(builder.toString());
            // The id is parsed again so the click listener can report it.
            holder.mWeatherId = Integer.parseInt(locationData.cityId);
        }


        @Override
        public LocationsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.world_clock_search_accuaweather_item, parent, false);

            return new LocationsViewHolder(view);
        }

        public class LocationsViewHolder extends RecyclerView.ViewHolder {

            TextView mCityName;
            TextView mCountryName;
            Integer mWeatherId;

            public LocationsViewHolder(View itemView) {
                super(itemView);

                mCityName = (TextView) itemView.findViewById(R.id.city_name);
                mCountryName = (TextView) itemView.findViewById(R.id.country_mane);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the static list, any id, including a negative one, closes the
                        // search.
                        mSelectedPos = mWeatherId;
                        finish();
                    }
                });
            }
        }
    }

}
