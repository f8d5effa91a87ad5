package com.sonyericsson.organizer.components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

import java.lang.reflect.Field;

/**
 * Alert dialog which contains number picker for setting SnoozeTime.
 */
public class SnoozeTimePicker extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String KEY_SNOOZE_TIME_SAVED_VALUE = "keySnoozeTimeSavedValue";
    public static final String KEY_SNOOZE_TIME_CURRENTLY_SELECTED_VALUE = "keySnoozeTimeCurrentlySelectedValue";

    /**
     * Name of NumberPicker's private Paint field, read by reflection in setNumberPickerTextColor.
     */
    private static final String SELECTOR_WHEEL_PAINT_FIELD = "mSelectorWheelPaint";
    // the lowest possible number shown in the picker
    private static final int MIN_SNOOZE_VALUE = 1;
    // the highest possible number shown in the picker
    private static final int MAX_SNOOZE_VALUE = 30;

    private int mInitValue;

    private NumberPicker mSnoozePicker;

    /**
     * Initialize dialog view with number picker
     *
     * @param snoozeValue number picker value, aka last saved value
     * @return View
     */
    private View initPickerView(int snoozeValue) {
        LayoutInflater dialogInflater = LayoutInflater.from(getActivity());
        View pickerView = dialogInflater.inflate(R.layout.snooze_time_picker, null);
        final TextView label = (TextView)pickerView.findViewById(R.id.minutes_label);
        mSnoozePicker = (NumberPicker)pickerView.findViewById(R.id.snooze_picker);
        // Keeps focus away from the inner EditText, so the value can only be changed by scrolling,
        // not by typing.
        mSnoozePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range is 1 to 30. Because 1 is the lowest value, a selection is never 0, and
        // onCreateDialog relies on that.
        mSnoozePicker.setMinValue(MIN_SNOOZE_VALUE);
        mSnoozePicker.setMaxValue(MAX_SNOOZE_VALUE);
        mSnoozePicker.setValue(snoozeValue);
        mSnoozePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The plural form follows the count. The content description puts the number
                // directly before the unit text, e.g. 5 followed by the unit.
                String labelText = getResources().getQuantityString(R.plurals.snooze_duration_unit,
                        newVal);
                label.setText(labelText);
                label.setContentDescription(newVal + labelText);
            }
        });

        // The change listener fires only on later changes, so the label for the initial value is
        // set here.
        String labelText = getResources().getQuantityString(R.plurals.snooze_duration_unit,
                mSnoozePicker.getValue());
        label.setText(labelText);
        label.setContentDescription(mSnoozePicker.getValue() + labelText);
        int color = getContext().getResources().getColor(R.color.timer_picker_text_color);
        setNumberPickerTextColor(mSnoozePicker, color);
        return pickerView;
    }

    /**
     * Initialize the DialogFragment with a default value.
     *
     * @param initValue the default value the number picker will have
     *
     * @return instance of this DialogFragment
     */
    public static SnoozeTimePicker newInstance(int initValue) {
        SnoozeTimePicker snoozeDialog = new SnoozeTimePicker();
        Bundle args = new Bundle();
        args.putInt(KEY_SNOOZE_TIME_SAVED_VALUE, initValue);
        snoozeDialog.setArguments(args);
        return snoozeDialog;
    }

    /**
     * Only the OK button is wired to this listener, because Cancel passes null. The dialog must be
     * shown as a child of a fragment that implements OnSnoozeTimePickedListener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((OnSnoozeTimePickedListener)getParentFragment()).onSnoozeTimePicked(mSnoozePicker.getValue());
    }

    /** {@inheritDoc} */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the value inserted into the picker at last saving
        Bundle args = getArguments();
        // The arguments carry the last saved value. A selection kept across rotation replaces it
        // below.
        if (args != null) {
            mInitValue = args.getInt(KEY_SNOOZE_TIME_SAVED_VALUE);
        }

        // Check value of NumberPicker in case we rotate the screen
        if (savedInstanceState != null) {
            // 0 means nothing was saved, since the picker can never hold 0.
            if (savedInstanceState.getInt(KEY_SNOOZE_TIME_CURRENTLY_SELECTED_VALUE, 0) != 0) {
                mInitValue = savedInstanceState.getInt(KEY_SNOOZE_TIME_CURRENTLY_SELECTED_VALUE);
            }
        }

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.DefaultDialogStyle);
        builder.setTitle(R.string.snooze_duration_title);
        builder.setPositiveButton(R.string.ok, this);
        builder.setNegativeButton(R.string.Cancel, null);
        builder.setView(initPickerView(mInitValue));

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save current value in case we rotate the screen
        if (outState != null) {
            // Stores the live selection so a recreated dialog reopens on it instead of the saved
            // value.
            outState.putInt(KEY_SNOOZE_TIME_CURRENTLY_SELECTED_VALUE, mSnoozePicker.getValue());
        }
    }

    /**
     * Force NumberPicker text color change
     *
     * @param numberPicker NumberPicker view to force change on
     * @param color the color to set the text on NumberPicker view
     */
    public void setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        // Recolors both the values drawn on the wheel and the EditText that shows the selected
        // value.
        for (int j = 0; j < numberPicker.getChildCount(); j++) {
            View child = numberPicker.getChildAt(j);

            if (child instanceof EditText) {
                try {
                    Field wheelpaintField = numberPicker.getClass().getDeclaredField(SELECTOR_WHEEL_PAINT_FIELD);
                    wheelpaintField.setAccessible(true);
                    ((Paint)wheelpaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (NoSuchFieldException | SecurityException | IllegalAccessException nsf) {
                    Log.w(getClass().getSimpleName(), nsf);
                }
            }
        }
    }
}
