/*
 * Shows the stored alarms in a RecyclerView fed by a cursor loader. Each load turns the rows into
 * Alarm items for the ItemAdapter, and the empty view follows the item count. A tap on a row opens
 * the full editor in FragmentWrapperActivity, while a tap on its time, days or label line edits
 * that one value through a dialog and saves it through Alarms. A long press or the menu starts the
 * DeleteController's action mode, which turns row taps into selection and leads to
 * deleteItemsBatch or addItemsBatch. The parent tab fragment must be set first, because the action
 * mode uses it to lock horizontal paging.
 */
package com.sonyericsson.alarm;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sonyericsson.alarm.dataadapter.ItemAdapter;
import com.sonyericsson.alarm.utils.DeleteController;
import com.sonyericsson.analytics.IddReporter;
import com.sonyericsson.organizer.FragmentWrapperActivity;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.components.CheckableImageView;
import com.sonyericsson.organizer.utils.Utils;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The list of alarms of the alarm tab: add, switch on and off, open for editing, delete.
 */
public class AlarmListFragment extends AbstractSubFragment
        implements LoaderManager.LoaderCallbacks<Cursor>, DeleteController.DeleteDelegate<Alarm> {

    public static final String TAG = "AlarmListFragment";

    /** Action of the main screen's intent when an alarm is to be opened, with its "_id". */
    private static final String ACTION_SET_ALARM = "SetAlarmFragment";

    /**
     * Must be set by the tab before delete mode starts, because the action mode callback uses it
     * without a null check.
     */
    private AlarmClockFragment mParentFragment;
    /**
     * Anchor for the snackbars from addAlarm and showListFullSnackbar, so it must be set through
     * setFab before either is called.
     */
    private View mFab;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private EmptyViewController mEmptyViewController;
    /**
     * One adapter for the fragment's lifetime; each onCreateView attaches it to the new
     * RecyclerView.
     */
    private final ItemAdapter<AlarmItemHolder> mItemAdapter = new ItemAdapter<>();
    private final DeleteController<AlarmListFragment, AlarmItemHolder, Alarm> mDeleteController =
            new DeleteController<>();
    /**
     * Kept so that closeTimePickerDialog can dismiss whichever picker is showing, whether for
     * adding or for editing.
     */
    private TimePickerDialog mTimePickerDialog;
    private PopupMenu mPopupMenu;

    /**
     * Reloads the list when a snooze is cancelled; it is registered only between onStart and
     * onStop.
     */
    private final BroadcastReceiver mSnoozeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChange();
        }
    };

    /**
     * Creating delete mode wires up the counter and the delete button and locks tab paging.
     * Destroying it leaves delete mode, unlocks paging and rebinds every row.
     */
    private final ActionMode.Callback mDeleteActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selected_clocks, menu);
            View customView = menu.findItem(R.id.layoutSelectedItems).getActionView();
            TextView counter = (TextView) customView.findViewById(R.id.deletionCounterPicker);
            // The counter starts at 0 selected items.
            mDeleteController.setDeletionCounterReference(counter, 0);
            mDeleteController.preparePopUpMenu(getActivity(), counter);
            customView.findViewById(R.id.menuDeleteClocks).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDeleteController.deleteItems(AlarmListFragment.this);
                        }
                    });
            mParentFragment.setHorizontalScrollingEnabled(false, Organizer.VIEW_DELETE_ALARM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mDeleteController.leaveDeleteMode();
            mDeleteController.setActionMode(null);
            mParentFragment.setHorizontalScrollingEnabled(true, Organizer.VIEW_DELETE_ALARM);
            // Rebinding is what swaps each row back from the check box to the on/off switch, since
            // onBindItemView chooses between them by delete mode.
            mItemAdapter.notifyDataSetChanged();
        }
    };

    /** One alarm of the list. */
    static class AlarmItemHolder extends ItemAdapter.ItemHolder<Alarm> {
        final AlarmListFragment mFragment;

        AlarmItemHolder(Alarm alarm, AlarmListFragment fragment) {
            // The alarm id is passed as the holder's id along with the item; the fragment is kept
            // so row listeners can reach it.
            super(alarm, alarm.id);
            mFragment = fragment;
        }

        @Override
        public int getItemViewType() {
            // The layout resource also serves as the view type, and the factory inflates viewType
            // directly.
            return R.layout.alarm_list_item;
        }
    }

    /** The row of an alarm: time, days, label, the on/off switch and the delete box. */
    static class AlarmItemViewHolder extends ItemAdapter.ItemViewHolder<AlarmItemHolder> {
        private final TextView mTime;
        private final TextView mAmPm;
        private final TextView mDays;
        private final TextView mLabel;
        private final CheckableImageView mOnOff;
        private final CheckBox mDeleteBox;

        AlarmItemViewHolder(View view) {
            super(view);
            mTime = (TextView) view.findViewById(R.id.timeDisplay);
            mAmPm = (TextView) view.findViewById(R.id.am_pm);
            mDays = (TextView) view.findViewById(R.id.daysOfWeek);
            mLabel = (TextView) view.findViewById(R.id.label);
            mOnOff = (CheckableImageView) view.findViewById(R.id.clock_onoff);
            mDeleteBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
            // Listeners are created once per view and look up the bound holder when clicked, so
            // they follow the row through recycling.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmListFragment fragment = getItemHolder().mFragment;
                    if (fragment.mDeleteController.isInDeleteMode()) {
                        // In delete mode a tap toggles the row's selection instead of opening the
                        // alarm.
                        mDeleteBox.setChecked(!mDeleteBox.isChecked());
                        fragment.mDeleteController.updateDeletionSelection(mDeleteBox.isChecked(),
                                getAdapterPosition(), getItemHolder().item);
                    } else {
                        fragment.openSetAlarm(getItemHolder().item);
                    }
                }
            });
            View.OnClickListener edit = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmListFragment fragment = getItemHolder().mFragment;
                    if (fragment.mDeleteController.isInDeleteMode()) {
                        // Sends a tap on the time, days or label line to the row's own click, so
                        // delete mode toggles selection the same way.
                        itemView.performClick();
                    } else {
                        // The id of the tapped line tells editAlarm which value to change.
                        fragment.editAlarm(v.getId(), getItemHolder().item, itemView);
                    }
                }
            };
            mTime.setOnClickListener(edit);
            mDays.setOnClickListener(edit);
            mLabel.setOnClickListener(edit);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AlarmListFragment fragment = getItemHolder().mFragment;
                    if (!fragment.mDeleteController.isInDeleteMode()) {
                        fragment.mDeleteController.initActionMode(itemView, getItemHolder().item);
                    }
                    // The long press is consumed even in delete mode, so it never falls through to
                    // a click.
                    return true;
                }
            });
        }

        @Override
        protected void onBindItemView(AlarmItemHolder holder) {
            final Alarm alarm = holder.item;
            final Context context = itemView.getContext();
            Calendar c = Calendar.getInstance();
            // Only the hour and minute are set on today's date, just so the time can be formatted.
            c.set(Calendar.HOUR_OF_DAY, alarm.hour);
            c.set(Calendar.MINUTE, alarm.minutes);
            // Element 0 holds the time text and element 1 the AM/PM marker.
            String[] time = DateTimeUtils.getTimeString(context, c);
            mTime.setText(time[0]);
            mAmPm.setText(time[1]);
            mDays.setText(getDaysText(alarm.daysOfWeek));
            mLabel.setText(alarm.label);
            // The old listener is removed before the state is set, so binding a recycled row does
            // not toggle the alarm it showed before.
            mOnOff.setOnCheckedChangeListener(null);
            mOnOff.setImageTintAndBackground(alarm);
            mOnOff.setOnCheckedChangeListener(new CheckableImageView.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CheckableImageView view, boolean isChecked) {
                    // Acts on the alarm captured at this bind; the next bind replaces this
                    // listener.
                    Alarms.enableAlarm(context, alarm.id, isChecked);
                    if (isChecked) {
                        Alarms.popAlarmSetSnackbar(itemView, alarm.hour, alarm.minutes,
                                alarm.daysOfWeek);
                    }
                }
            });
            DeleteController<AlarmListFragment, AlarmItemHolder, Alarm> deleteController =
                    holder.mFragment.mDeleteController;
            // Delete mode swaps the on/off switch for the check box.
            boolean deleting = deleteController.isInDeleteMode();
            mDeleteBox.setVisibility(deleting ? View.VISIBLE : View.GONE);
            mOnOff.setVisibility(deleting ? View.GONE : View.VISIBLE);
            // Cleared before the controller sets the selection state, so a recycled row does not
            // keep another alarm's tick.
            mDeleteBox.setChecked(false);
            deleteController.setDeleteSelection(mDeleteBox, alarm, getAdapterPosition());
        }

        /** @return the short names of the days the alarm repeats on, Monday first. */
        private static String getDaysText(Alarm.DaysOfWeek daysOfWeek) {
            // The short weekday names are indexed Sunday 1 to Saturday 7, with index 0 unused.
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder days = new StringBuilder();
            for (int day = 0; day < 7; day++) {
                if (daysOfWeek.isSet(day)) {
                    // Maps each bit to a name index: Monday (0) gives 2, Saturday (5) gives 7 and
                    // Sunday (6) gives 1. Names are joined with single spaces.
                    days.append(days.length() == 0 ? "" : " ").append(names[(day + 1) % 7 + 1]);
                }
            }
            return days.toString();
        }
    }

    public void setParentFragment(AlarmClockFragment parentFragment) {
        mParentFragment = parentFragment;
    }

    public void setFab(View fab) {
        mFab = fab;
    }

    /** The list keeps no menu button: the tab hands it over as the anchor when the menu opens. */
    public void setMenuButton(View menuButton) {
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.alarms;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.alarm_list_fragment, container,
                false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.alarms_list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mItemAdapter.withViewTypes(new ItemAdapter.ItemViewHolder.Factory() {
            @Override
            public ItemAdapter.ItemViewHolder<?> createViewHolder(ViewGroup parent, int viewType) {
                return new AlarmItemViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }
        }, null, R.layout.alarm_list_item);
        mRecyclerView.setAdapter(mItemAdapter);
        // Switches between the list and the empty view, as onLoadFinished reports.
        mEmptyViewController = new EmptyViewController(view, mRecyclerView,
                view.findViewById(R.id.alarms_empty_view));
        // The controller gets the layout manager, the adapter and the action mode callback it
        // needs to run selection and delete mode.
        mDeleteController.initHandles(mLayoutManager, this, mItemAdapter,
                mDeleteActionModeCallback);
        // Restarted rather than only initialised, so each new view gets a fresh query.
        Utils.restartAlarmsLoader(this, null, this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSnoozeChangedReceiver,
                new IntentFilter(Alarms.CANCEL_SNOOZE_NOTIFY));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The upcoming and snoozed notifications open the main screen for one alarm.
        Intent intent = getActivity().getIntent();
        // The action is cleared so that coming back to this screen does not open the same alarm
        // again.
        if (intent != null && ACTION_SET_ALARM.equals(intent.getAction())) {
            intent.setAction(null);
            // An intent without the id extra gives MISSING_ALARM_ID.
            int id = intent.getIntExtra(Alarms.ALARM_ID_COLUMN_NAME, Alarms.MISSING_ALARM_ID);
            if (id != -1) {
                openSetAlarm(Alarms.getAlarm(getActivity(), id));
            }
        }
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mSnoozeChangedReceiver);
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return Utils.getAlarmsCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<AlarmItemHolder> items = new ArrayList<>();
        if (cursor != null) {
            // moveToPosition(-1) rewinds first, because a loader can deliver a cursor that has
            // already been read.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                items.add(new AlarmItemHolder(new Alarm(cursor), this));
            }
        }
        mItemAdapter.setItems(items);
        mEmptyViewController.setEmpty(items.isEmpty());
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the items from the old cursor once the loader is reset.
        mItemAdapter.setItems(null);
    }

    void openSetAlarm(Alarm alarm) {
        // Sends the Alarm parcel as well as its id; the tag chooses which fragment the wrapper
        // shows.
        Intent intent = new Intent(getActivity(), FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_TAG, ACTION_SET_ALARM)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA, alarm.id)
                .putExtra(SetAlarm.ALARM_KEY, alarm);
        // A successful result carries a message that onActivityResult shows.
        startActivityForResult(intent, FragmentWrapperActivity.REQ_CODE_SET_ALARM);
    }

    /** Changes an alarm's time, repeat days or label, as the tapped line of its row tells. */
    void editAlarm(int lineId, final Alarm alarm, final View row) {
        final Context context = getActivity();
        // The picker starts at the alarm's time, in the device's 12- or 24-hour mode.
        if (lineId == R.id.timeDisplay) {
            mTimePickerDialog = new TimePickerDialog(context,
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            alarm.hour = hourOfDay;
                            alarm.minutes = minute;
                            storeAlarm(context, alarm, row);
                        }
                    }, alarm.hour, alarm.minutes, DateFormat.is24HourFormat(context));
            mTimePickerDialog.show();
        } else if (lineId == R.id.daysOfWeek) {
            String[] names = new DateFormatSymbols().getWeekdays();
            String[] days = new String[7];
            final boolean[] checked = new boolean[7];
            for (int day = 0; day < 7; day++) {
                // getWeekdays is indexed Sunday 1 to Saturday 7, so the dialog lists Monday first,
                // in bit order.
                days[day] = names[(day + 1) % 7 + 1];
                // The dialog changes checked in place and it is read only on OK, so Cancel leaves
                // the alarm untouched.
                checked[day] = alarm.daysOfWeek.isSet(day);
            }
            new AlertDialog.Builder(context, R.style.DefaultDialogStyle)
                    .setMultiChoiceItems(days, checked,
                            new DialogInterface.OnMultiChoiceClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                                    checked[which] = isChecked;
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int coded = 0;
                            for (int day = 0; day < 7; day++) {
                                // Rebuilds the mask from the seven boxes; for example, Monday and
                                // Wednesday checked give 1 | 4 = 5.
                                coded |= checked[day] ? 1 << day : 0;
                            }
                            alarm.daysOfWeek = new Alarm.DaysOfWeek(coded);
                            storeAlarm(context, alarm, row);
                        }
                    }).show();
        } else {
            // Any other line id edits the label.
            final EditText label = new EditText(context);
            label.setText(alarm.label);
            label.setHint(R.string.alarm_label_hint);
            new AlertDialog.Builder(context, R.style.DefaultDialogStyle)
                    .setView(label)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty entry is stored as an empty string, which getLabelOrDefault
                            // treats as no label.
                            alarm.label = label.getText().toString();
                            storeAlarm(context, alarm, row);
                        }
                    }).show();
        }
    }

    /**
     * The save step shared by the three in-place edits: it zeroes time, saves through Alarms and
     * confirms with a snackbar on the edited row.
     */
    private static void storeAlarm(Context context, Alarm alarm, View row) {
        alarm.time = 0;
        Alarms.setAlarm(context, alarm, false);
        Alarms.popAlarmSetSnackbar(row, alarm.hour, alarm.minutes, alarm.daysOfWeek);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful edit with data and a live view shows the message; getView() is null
        // once the view is destroyed.
        if (requestCode == FragmentWrapperActivity.REQ_CODE_SET_ALARM
                && resultCode == Activity.RESULT_OK && data != null && getView() != null) {
            String text = data.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT_DATA_SAVED);
            if (text != null) {
                Utils.showLongSnackbar(getView(), text);
            }
        }
    }

    public boolean isListFull() {
        // Counts the loaded rows, so after a change it lags until the loader delivers again.
        return mItemAdapter.getItemCount() >= Alarms.MAX_NUMBER_OF_ALARMS;
    }

    public void showListFullSnackbar() {
        Snackbar.make(mFab, getString(R.string.alarm_list_full, Alarms.MAX_NUMBER_OF_ALARMS),
                Snackbar.LENGTH_LONG).show();
    }

    /** Asks for a time and adds an alarm at it. */
    public void addAlarm() {
        final Calendar now = Calendar.getInstance();
        mTimePickerDialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The other fields keep a new Alarm's defaults: enabled, not repeating,
                        // with the default alarm sound.
                        Alarm alarm = new Alarm();
                        alarm.hour = hourOfDay;
                        alarm.minutes = minute;
                        // The new alarm takes the current alarm stream volume as its own.
                        alarm.volume = AlarmUtil.getStreamVolume((AudioManager) getActivity()
                                .getSystemService(Context.AUDIO_SERVICE), AudioManager.STREAM_ALARM);
                        // the stored alarms and the new one, as SetAlarm counts them
                        IddReporter.reportCreateAlarm(alarm, mItemAdapter.getItemCount() + 1);
                        Alarms.addAlarm(getActivity(), alarm);
                        Alarms.popAlarmSetSnackbar(mFab, hourOfDay, minute, alarm.daysOfWeek);
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getActivity()));
        mTimePickerDialog.show();
    }

    public void closeTimePickerDialog() {
        // Cleared after dismissing, so a second call does nothing.
        if (mTimePickerDialog != null) {
            mTimePickerDialog.dismiss();
            mTimePickerDialog = null;
        }
    }

    public void notifyDataSetChange() {
        // Skips the restart when the fragment is not added, because restarting the loader needs an
        // attached fragment; the snooze receiver may call this late.
        if (isAdded()) {
            Utils.restartAlarmsLoader(this, null, this);
        }
    }

    public boolean shouldShowMenuDeleteItem() {
        // The delete entry is offered only when there is something to delete and delete mode is
        // not already on.
        return mItemAdapter.getItemCount() > 0 && !mDeleteController.isInDeleteMode();
    }

    public void finishActionMode() {
        mDeleteController.finishActionMode();
    }

    public void closePopupMenu() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
        }
    }

    public boolean onItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_delete) {
            // Starts delete mode without a row, unlike the long press, which passes the pressed
            // row and its alarm.
            mDeleteController.initActionMode();
            return true;
        }
        return false;
    }

    public void openOptionsMenu(View anchor) {
        // A new menu is built on each call, and the field keeps the latest one for closePopupMenu.
        mPopupMenu = new PopupMenu(Alarms.getDeviceSimplePopupThemedContext(getActivity()), anchor);
        mPopupMenu.inflate(R.menu.alarm_list_menu);
        mPopupMenu.getMenu().findItem(R.id.menu_item_delete).setVisible(shouldShowMenuDeleteItem());
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onItemClicked(item);
            }
        });
        mPopupMenu.show();
    }

    @Override
    public void deleteItemsBatch(int totalItemCount, SparseArray<Alarm> itemsForDeletion) {
        // Deletes each selected alarm by its id.
        for (int i = 0; i < itemsForDeletion.size(); i++) {
            Alarms.deleteAlarm(getActivity(), itemsForDeletion.valueAt(i).id);
        }
    }

    @Override
    public void addItemsBatch(int totalItemCount, SparseArray<Alarm> itemsForAddition,
            int positionOffset) {
        // Adds each given alarm through Alarms, one call per alarm.
        for (int i = 0; i < itemsForAddition.size(); i++) {
            Alarms.addAlarm(getActivity(), itemsForAddition.valueAt(i));
        }
    }
}
