/*
 * Shows every alarm from the alarm cursor in a multiple-choice list and deletes the checked ones
 * after a confirmation dialog. Each row click updates nCount, the number of checked rows, and
 * nCount sets the delete button's label and whether it is enabled. Pressing Yes deletes each
 * checked alarm by its row id and then calls finish(). finish() hands control back to the parent
 * AlarmClockFragment or ends the activity. Whether the dialog was open is saved with the instance
 * state, and onResume shows the dialog again if rows are still checked. The cursor is opened in
 * onCreateView and closed in onDestroy.
 */
package com.sonyericsson.alarm;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.components.FadingListView;
import com.sonyericsson.organizer.permission.PermissionUtils;

/**
 * Lets the user select alarms and delete them.
 */
public class DeleteAlarmsFragment extends Fragment {

    /**
     * Fragment tag.
     */
    public static final String TAG = DeleteAlarmsFragment.class.getSimpleName();
    /**
     * Key under which mDeleteDialogVisible is written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String KEY_DELETE_DIALOG_VISIBLE = "keyDeleteDialogVisible";
    /**
     * Argument key written by newInstance and read in onCreateView; its value decides how finish()
     * leaves this screen.
     */
    private static final String STARTED_BY_WRAPPER = "startedByWrapper";

    private FadingListView mAlarmsList;
    private Button mDeleteButton;

    private boolean mStartedByWrapper = false;

    /**
     * Caches the pairing query so showSmartAlarm asks Organizer only once per fragment instance,
     * rather than once for every bound row.
     */
    private boolean mSmartDevicePairedChecked = false;
    private boolean mSmartDevicePaired = false;

    private AlarmClockFragment mAlarmClockFragment = null;
    /**
     * True from the moment the dialog is requested until Yes, No or cancel; onResume uses it to
     * reopen the dialog after the fragment is recreated.
     */
    private boolean mDeleteDialogVisible = false;
    private Dialog mDeleteDialog;
    private Cursor mCursor;
    /**
     * Number of checked rows. The click listener changes it by one per click, delete and resetUI
     * set it to zero, and onResume recounts it from the list.
     */
    private int nCount = 0;

    /**
     * bChecked is the state the row has just changed to, so the count goes up by one on check and
     * down by one on uncheck. Checking two rows and unchecking one leaves 1, and the button shows
     * the delete text followed by "(1)".
     */
    private void updateButtonLabel(boolean bChecked) {
        if (bChecked) {
            nCount++;
        } else {
            nCount--;
        }
        setButtonTxt();
    }

    /**
     * set the check box status.
     *
     * @param pos position of selected item
     * @param itemView selected group view
     */
    private void setCheckBoxStatus(int pos, View itemView) {
        // Copies the list's own checked state onto the row's CheckedTextView, so a reused row view
        // shows the state of its current position.
        CheckedTextView clockOnOff = (CheckedTextView) itemView.findViewById(R.id.clock_onoff);
        clockOnOff.setChecked(mAlarmsList.isItemChecked(pos));
    }

    private void setButtonTxt() {
        // With a count of zero or less the button is disabled and shows no number.
        if (nCount <= 0) {
            mDeleteButton.setEnabled(false);
            mDeleteButton.setText(getString(R.string.delete));
        } else {
            mDeleteButton.setEnabled(true);
            mDeleteButton.setText(getString(R.string.delete) + "(" + nCount + ")");
        }
    }

    /**
     * Sets the parent fragment that handles finishing when not started by the wrapper.
     *
     * @param parent fragment that started the alarm fragment
     */
    public void setParentFragment(AlarmClockFragment parent) {
        mAlarmClockFragment = parent;
    }

    private boolean showSmartAlarm() {
        boolean paired = false;
        // Without the READ_SMART_DEVICES permission this returns false and leaves the cache alone.
        // With no activity the result is false but is not cached, so a later call asks again.
        if (PermissionUtils.isPermissionGranted(getActivity(),
                Organizer.READ_SMART_DEVICES)) {
            if (!mSmartDevicePairedChecked) {
                Activity activity = getActivity();
                if (activity != null) {
                    mSmartDevicePaired = Organizer.isSmartDevicePaired(activity);
                    mSmartDevicePairedChecked = true;
                } else {
                    mSmartDevicePaired = false;
                }
            }
            paired = mSmartDevicePaired;
        }
        return paired;
    }

    /**
     * Creates a new instance.
     *
     * @param startedByWrapper if startedByWrapper
     * @return fragment
     */
    public static DeleteAlarmsFragment newInstance(boolean startedByWrapper) {
        DeleteAlarmsFragment fragment = new DeleteAlarmsFragment();
        Bundle args = new Bundle();
        // The flag travels in the arguments Bundle, so the fragment can read it again after it is
        // recreated.
        args.putBoolean(STARTED_BY_WRAPPER, startedByWrapper);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mStartedByWrapper = args.getBoolean(STARTED_BY_WRAPPER);
        }

        // This fragment opens the cursor and the adapter shares it; onDestroy closes it.
        mCursor = Alarms.getAlarmsCursor(getActivity().getContentResolver());

        View deleteAlarmsView = inflater.inflate(R.layout.alarm_clock_delete, container, false);
        mAlarmsList = (FadingListView) deleteAlarmsView.findViewById(R.id.alarms_list_delete);

        AlarmTimeAdapter adapter =
                new AlarmTimeAdapter(getActivity().getApplicationContext(), mCursor, inflater);
        mAlarmsList.setAdapter(adapter);
        mAlarmsList.setVerticalScrollBarEnabled(true);
        // In multiple-choice mode the list keeps track of checked positions itself; isItemChecked
        // and getCheckedItemCount both read that state.
        mAlarmsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAlarmsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // The list has already toggled the position when this runs, so isItemChecked gives
                // the new state that updateButtonLabel expects.
                updateButtonLabel(mAlarmsList.isItemChecked(position));
                setCheckBoxStatus(position, v);
            }
        });

        mDeleteButton = (Button) deleteAlarmsView.findViewById(R.id.delete_button);
        // Nothing is checked yet; onResume then sets the label from the list's real count.
        mDeleteButton.setEnabled(false);
        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        Button cancelButton = (Button) deleteAlarmsView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return deleteAlarmsView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the flag is restored here; the dialog itself is shown again later in onResume.
        if (savedInstanceState != null) {
            mDeleteDialogVisible =
                    savedInstanceState.getBoolean(KEY_DELETE_DIALOG_VISIBLE);
        }
    }

    private void showDeleteDialog() {
        mDeleteDialogVisible = true;
        // The dialog is built once and reused; the cancel listener sets it to null, so the next
        // request builds a new one.
        if (mDeleteDialog == null) {
            mDeleteDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.alarm_delete_several_notification))
                    .setPositiveButton(R.string.organizer_strings_dialog_btn_yes_txt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Goes through every position and deletes each checked alarm,
                                    // using the adapter's row id cast to int.
                                    for (int i = 0; i < mAlarmsList.getCount(); i++) {
                                        if (mAlarmsList.isItemChecked(i)) {
                                            Alarms.deleteAlarm(getActivity(), (int) mAlarmsList.getAdapter().getItemId(i));
                                        }
                                    }
                                    // Zeroing the count before finish() leaves the button disabled
                                    // and without a number if the view stays on screen.
                                    nCount = 0;
                                    setButtonTxt();
                                    mDeleteDialogVisible = false;
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.organizer_strings_dialog_btn_no_txt,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mDeleteDialogVisible = false;
                                }
                            }).show();
        } else {
            mDeleteDialog.show();
        }
        // Called for both a new and a reused dialog, so cancelling always goes through
        // mOnCancelListener.
        mDeleteDialog.setOnCancelListener(mOnCancelListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // nCount is not saved with the instance state, so it is counted again from the list's
        // checked items.
        nCount = mAlarmsList == null ? 0 : mAlarmsList.getCheckedItemCount();
        // If no rows are checked the dialog is not reopened, even when the flag is still true.
        if (nCount > 0 && mDeleteDialogVisible) {
            showDeleteDialog();
        }
        setButtonTxt();
    }

    @Override
    public void onDestroy() {
        ToastMaster.cancelToast();
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_DELETE_DIALOG_VISIBLE, mDeleteDialogVisible);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the dialog window when the fragment stops but leaves mDeleteDialogVisible
        // unchanged, so onResume can show it again.
        if (mDeleteDialog != null) {
            mDeleteDialog.dismiss();
        }

    }

    private void finish() {
        // The parent handles leaving only when the wrapper did not start this fragment and
        // setParentFragment supplied a parent; otherwise the whole activity finishes.
        if (!mStartedByWrapper && mAlarmClockFragment != null) {
            mAlarmClockFragment.onBackPressed();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Called when onBackPressed.
     *
     */
    public void onBackPressed() {
        resetUI();
    }

    /**
     * Reset UI check status.
     *
     */
    private void resetUI() {
        // Unchecks every row in the list and sets the count to zero; the button label is not
        // changed here.
        if (mAlarmsList != null) {
            for (int i = 0; i < mAlarmsList.getCount(); i++) {
                mAlarmsList.setItemChecked(i, false);
            }
        }
        nCount = 0;
    }
    /**
     * Update actionbar items.
     *
     * @param activity
     *            that has been attached to.
     * @param menu
     *            menu to clear.
     */
    public void setupActionBar(final Activity activity, final Menu menu) {
        // Clears the menu, turns off the custom view and the home icon, and sets a transparent
        // icon. The title is set only outside tablet mode, and tablet mode also switches to
        // standard navigation even when menu is null.
        if (activity != null) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null && menu != null) {
                menu.clear();
                actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_CUSTOM);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setIcon(R.drawable.transparent_pixel);
                if (!Organizer.isTabletMode()) {
                    actionBar.setTitle(R.string.delete_alarms);
                }
            }

            // Use standard navigation in tablet mode.
            if (Organizer.isTabletMode() && actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Home opens Organizer with FLAG_ACTIVITY_CLEAR_TOP, which returns to an existing
            // instance by clearing the activities above it; the result stays true.
            case android.R.id.home:
                Intent intent = new Intent(getActivity(), Organizer.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            default:
                // Unknown id.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Runs when the dialog is cancelled, for example with Back. It clears the flag and drops the
     * dialog so the next request builds a new one; the guard stops this from running twice.
     */
    private final DialogInterface.OnCancelListener mOnCancelListener =
            new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mDeleteDialogVisible && mDeleteDialog != null) {
                mDeleteDialogVisible = false;
                mDeleteDialog.dismiss();
                mDeleteDialog = null;
            }
        }
    };

    /**
     * Binds one alarm from the shared cursor into each delete row and syncs each row's check mark
     * with the list.
     */
    class AlarmTimeAdapter extends CursorAdapter {
        private final LayoutInflater mInflater;

        public AlarmTimeAdapter(Context context, Cursor cursor, LayoutInflater inflater) {
            super(context, cursor);
            mInflater = inflater;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.alarm_time_delete, parent, false);

            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
            // Each new row's clock starts with live mode off, before bindView gives it the alarm's
            // stored hour and minutes.
            digitalClock.setLive(false);
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class makes or reuses the row and binds it first, and then the check mark
            // is synced to this position.
            View v = super.getView(position, convertView, parent);
            setCheckBoxStatus(position, v);
            return v;
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // Get the alarm for the current position.
            final Alarm alarm = new Alarm(getCursor());

            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);

            // Set the time.
            digitalClock.updateTime(alarm.hour, alarm.minutes);

            // Display week or date if appropriate.
            LinearLayout weekView = (LinearLayout) digitalClock.findViewById(R.id.week);
            // The weekday strip is shown only for repeating alarms; for other alarms it is GONE
            // and takes no space.
            if (alarm.daysOfWeek.isRepeatSet()) {
                weekView.setVisibility(View.VISIBLE);
                AlarmUtil.showWeeks(context, alarm.daysOfWeek.mDays, digitalClock, alarm.enabled);
            } else {
                weekView.setVisibility(View.GONE);
            }

            // Display alarm label text.
            TextView labelView = (TextView) view.findViewById(R.id.label);
            // A null or empty label makes the view INVISIBLE, which keeps its space in the row.
            if (!TextUtils.isEmpty(alarm.label)) {
                labelView.setText(alarm.label);
                labelView.setVisibility(View.VISIBLE);
            } else {
                labelView.setVisibility(View.INVISIBLE);
            }

            // Smart alarm
            TextView smartAlarmView = (TextView) digitalClock.findViewById(R.id.smart_alarm);
            smartAlarmView.setEnabled(alarm.enabled);
            // The smart-alarm marker needs both a paired smart device and this alarm's
            // smartEnabled flag.
            smartAlarmView.setVisibility((showSmartAlarm() && alarm.smartEnabled) ? View.VISIBLE
                    : View.GONE);

            // Views for a disabled alarm are shown in their disabled state.
            labelView.setEnabled(alarm.enabled);
            digitalClock.setEnable(alarm.enabled);
        }
    }
}
