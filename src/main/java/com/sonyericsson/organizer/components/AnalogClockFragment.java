/*
 * Hosts the AnalogClock view from its layout and passes the fragment's resume, pause and destroy
 * calls on to it, so the view's update loop runs only while the fragment is resumed and its
 * bitmaps are freed on destroy. The draw-clock-face flag is kept in the fragment, so a value set
 * before the view exists is applied once onCreateView finds the view. Tapping the clock opens the
 * system date and time settings screen.
 */
package com.sonyericsson.organizer.components;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.organizer.R;

/**
 * A Fragment component with an AnalogClock view embedded.
 */
public class AnalogClockFragment extends Fragment {

    public static final String TAG = AnalogClockFragment.class.getSimpleName();

    private AnalogClock mHeaderView = null;

    /**
     * Stored here so that a call to setDrawClockFace before onCreateView is not lost.
     */
    private boolean mShouldDrawClockFace = true;

    @Override
    public void onResume() {
        if (null != mHeaderView) {
            mHeaderView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (null != mHeaderView) {
            mHeaderView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (null != mHeaderView) {
            mHeaderView.recycle();
        }
        super.onDestroy();
    }

    /**
     * Set if clock face should be drawn.
     * @param doDraw If {@code true} clock face is drawn, else not.
     */
    public void setDrawClockFace(boolean doDraw) {
        mShouldDrawClockFace = doDraw;
        if (null != mHeaderView) {
            mHeaderView.shouldDrawClockFace(doDraw);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "AnalogClockFragment: onCreateView");

        View returnView = inflater.inflate(R.layout.analog_clock_fragment, container, false);
        mHeaderView = (AnalogClock) returnView.findViewById(R.id.analog_clock);
        // If the layout has no clock view, mHeaderView stays null and the lifecycle forwards above
        // do nothing.
        if (null == mHeaderView) {
            Log.e(TAG, "AnalogClockFragment: Couldn't find analog clock view!");
        } else {
            mHeaderView.shouldDrawClockFace(mShouldDrawClockFace);
            mHeaderView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_MAIN);
                    // The component is named explicitly, so the intent goes straight to that
                    // settings activity rather than being resolved by action.
                    intent.setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$DateTimeSettingsActivity"));
                    startActivity(intent);
                }
            });
        }
        return returnView;
    }
}
