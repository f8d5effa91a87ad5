/*
 * A fragment whose view is only the digital_clock_fragment layout, inflated without attaching it
 * because the fragment manager adds it to the container.
 */
package com.sonyericsson.organizer.components;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.organizer.R;

/**
 * The clock at the head of the alarm tab: the current time and date.
 */
public class DigitalClockFragment extends Fragment {

    public static final String TAG = "DigitalClockFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.digital_clock_fragment, container, false);
    }
}
