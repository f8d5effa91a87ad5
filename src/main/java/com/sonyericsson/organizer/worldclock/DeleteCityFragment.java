/*
 * Lists the saved world-clock cities other than the home city as a multiple-choice list, and
 * rewrites the preferences without the checked ones once the confirmation dialog's positive button
 * is pressed. onCreateView reads the "count" and "item_N" entries and fills mCityIndexes in the
 * same order as the list rows, and onPositiveButtonClicked relies on that order to map row i back
 * to a city index. Both exits go through finish, which closes the hosting activity or asks the
 * parent fragment to go back, depending on the argument given to newInstance.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sonyericsson.alarm.AbstractSubFragment;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.components.DeleteCityConfirmationDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The old delete screen: the added cities, the home city left out, with a check each; Delete
 * asks for confirmation and then stores the list without the checked cities.
 */
public class DeleteCityFragment extends AbstractSubFragment
        implements DeleteCityConfirmationDialog.OnDialogClickListener {

    public static final String TAG = "DeleteCityFragment";

    /**
     * Argument key that finish reads to choose how the screen is left.
     */
    private static final String KEY_STARTED_BY_WRAPPER = "startedByWrapper";

    private WorldClockFragment mWorldClockFragment;
    private SharedPreferences mPref;
    private ListView mList;
    /**
     * City-table index of each shown row, in row order: row i is mCityIndexes.get(i). It is
     * appended to in onCreateView and read when the deletion is confirmed.
     */
    private final List<Integer> mCityIndexes = new ArrayList<>();

    public static DeleteCityFragment newInstance(boolean startedByWrapper) {
        DeleteCityFragment fragment = new DeleteCityFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_STARTED_BY_WRAPPER, startedByWrapper);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Used by finish only when the screen was not started by the wrapper; if it is never set, that
     * path leaves the screen open.
     */
    public void setParentFragment(WorldClockFragment fragment) {
        mWorldClockFragment = fragment;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.organizer_strings_delete_title_txt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mPref = getActivity().getSharedPreferences(WorldClockFragment.PREF_NAME,
                Context.MODE_PRIVATE);
        // The name lookups below index CityLoader.mCities, so the table is loaded first if it is
        // empty.
        if (CityLoader.mCities.size() == 0) {
            CityLoader.loadCities(getActivity());
        }
        int home = mPref.getInt(WorldClockListFragment.HOME_LOCATION,
                WorldClockListFragment.NOT_SET_HOME_LOCATION);
        List<String> names = new ArrayList<>();
        // Entries that are missing (-1), outside the table or equal to the home city get no row.
        // For example, count 3 with items 4, 7 and 2 and home 7 gives rows for cities 4 and 2, and
        // mCityIndexes [4, 2].
        for (int i = 0; i < mPref.getInt("count", 0); i++) {
            int index = mPref.getInt("item_" + i, -1);
            if (index != home && index >= 0 && index < CityLoader.mCities.size()) {
                mCityIndexes.add(index);
                names.add(CityLoader.mCities.get(index).name);
            }
        }
        View view = inflater.inflate(R.layout.delete_city, container, false);
        mList = (ListView) view.findViewById(R.id.delete_city_list);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_multiple_choice, names));
        view.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, Delete does nothing, so the dialog never confirms an empty
                // deletion.
                if (mList.getCheckedItemCount() > 0) {
                    DeleteCityConfirmationDialog dialog = DeleteCityConfirmationDialog.newInstance();
                    // The target fragment is what lets the dialog call back
                    // onPositiveButtonClicked or onNegativeButtonClicked here.
                    dialog.setTargetFragment(DeleteCityFragment.this, 0);
                    dialog.show(getFragmentManager(), DeleteCityConfirmationDialog.TAG);
                }
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return view;
    }

    /** Stores the cities left, as the world clock list stores its cities. */
    @Override
    public void onPositiveButtonClicked() {
        // clear() below wipes every key, so the home city and the highlighted city are read first
        // and written back afterwards. The cities version is also stored again.
        int home = mPref.getInt(WorldClockListFragment.HOME_LOCATION,
                WorldClockListFragment.NOT_SET_HOME_LOCATION);
        int highlightedCity = mPref.getInt(WorldClockListFragment.HIGHLIGHTED_CITY, 0);
        SharedPreferences.Editor editor = mPref.edit().clear();
        CityLoader.persistCitiesVersion(editor);
        // An unset home is not written, so a later read falls back to the same default.
        if (home != WorldClockListFragment.NOT_SET_HOME_LOCATION) {
            editor.putInt(WorldClockListFragment.HOME_LOCATION, home);
        }
        int count = 0;
        // count packs the unchecked rows into consecutive item_ keys. With mCityIndexes [4, 2] and
        // row 0 checked, this stores item_0 = 2 and count = 1.
        for (int i = 0; i < mCityIndexes.size(); i++) {
            if (!mList.isItemChecked(i)) {
                editor.putInt("item_" + count++, mCityIndexes.get(i));
            }
        }
        editor.putInt("count", count);
        editor.putInt(WorldClockListFragment.HIGHLIGHTED_CITY, highlightedCity).apply();
        finish();
    }

    /**
     * Cancelling the dialog leaves the screen and its checks as they were.
     */
    @Override
    public void onNegativeButtonClicked() {
    }

    /**
     * Leaves the screen by finishing the hosting activity when started by the wrapper, otherwise
     * by the parent fragment's back handling.
     */
    private void finish() {
        if (getArguments().getBoolean(KEY_STARTED_BY_WRAPPER)) {
            getActivity().finish();
        } else if (mWorldClockFragment != null) {
            mWorldClockFragment.onBackPressed();
        }
    }
}
