/*
 * Shows a dialog that explains which weather service supplies the data, with an OK button and a
 * "don't show again" check box. newInstance packs the weather item into the fragment arguments,
 * and onCreateDialog reads it back to hand to a WeatherClickListener, which opens the forecast
 * when OK is pressed. Each toggle of the check box is written straight to the default shared
 * preferences under WeatherIcon.KEY_WEATHER_HIDE_DIALOG. Its visible state is carried across
 * recreation through the saved instance state.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

import java.util.Locale;

public class DialogWeatherInfo extends DialogFragment {
    public static final String TAG = "DialogWeatherInfo";
    private static final String KEY_WEATHER_INFO = "key_weather_info";
    public static final String CHECKED_STATE = "checked";
    /**
     * Set only in onCreateDialog, so it is null until the dialog has been built;
     * onSaveInstanceState checks for that.
     */
    private CheckBox mDontShowAgainCheckBox;

    /**
     * Get the fragment instance with data to show in the dialog.
     *
     * @param info
     *            the city that the dialog is associated with.
     * @return the DialogFragment instance.
     */
    public static DialogWeatherInfo newInstance(WeatherInfoItem info) {
        DialogWeatherInfo fragment = new DialogWeatherInfo();
        Bundle args = new Bundle();
        // Keeping the item in the arguments rather than in a field lets it survive fragment
        // recreation; putParcelable requires the item to be Parcelable.
        args.putParcelable(KEY_WEATHER_INFO, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DefaultDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_weather, null);
        TextView textView = (TextView) view.findViewById(R.id.textView);

        textView.setText(getWeatherInformationDialogText());

        // The title uses the bare service name, while the body text asks for the form with ".com"
        // where that applies.
        builder.setTitle(getWeatherBrokerName(false));
        builder.setView(view);
        Bundle arguments = getArguments();
        WeatherInfoItem info = arguments.getParcelable(KEY_WEATHER_INFO);
        builder.setPositiveButton(getString(R.string.world_clock_dialog_ok_button),
                new WeatherClickListener(info, getActivity()));

        mDontShowAgainCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
        // The saved state is restored before the listener is attached below, so restoring the
        // check box does not write the preference again.
        if (savedInstanceState != null) {
            final boolean isChecked = savedInstanceState.getBoolean(CHECKED_STATE, false);
            mDontShowAgainCheckBox.setChecked(isChecked);
        }
        mDontShowAgainCheckBox.setText(getActivity().getString(R.string.weather_information_dialog_checkbox));
        mDontShowAgainCheckBox.setTextColor(getResources()
                .getColor(R.color.expanded_alarm_grey_text_color));
        mDontShowAgainCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                                .putBoolean(WeatherIcon.KEY_WEATHER_HIDE_DIALOG, b).apply();
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDontShowAgainCheckBox != null) {
            mDontShowAgainCheckBox.onSaveInstanceState();
            outState.putBoolean(CHECKED_STATE, mDontShowAgainCheckBox.isChecked());
        }
    }

    private CharSequence getWeatherInformationDialogText() {
        return String.format(Locale.getDefault(),
                getActivity().getString(R.string.weather_information_dialog_text),
                getWeatherBrokerName(true));
    }

    /**
     * Returns tianqitong_name whenever the Sina server is configured, ignoring needCom; otherwise
     * returns accuweather_name, with ".com" appended only when needCom is true.
     */
    private String getWeatherBrokerName(boolean needCom) {
        if (WeatherIcon.isServerSina(getActivity())) {
            return getActivity().getString(R.string.tianqitong_name);
        }
        if (!needCom) {
            return getActivity().getString(R.string.accuweather_name);
        }
        return getActivity().getString(R.string.accuweather_name) + ".com";
    }
}
