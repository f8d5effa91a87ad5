/*
 * A clock view that shows a time, split into the time text and the am/pm marker that DateTimeUtils
 * gives, above a week-day row that AlarmUtil.showWeeks fills. A live clock, which is the default,
 * loads the current hour and minute each time it is attached to a window. setLive(false) must come
 * before attaching, or an alarm's own time set through updateTime is overwritten.
 */
package com.sonyericsson.alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.worldclock.DateTimeUtils;

import java.util.Calendar;

/**
 * An alarm's time with its am/pm marker and its row of week days; a live clock shows the
 * current time when it is attached.
 */
public class DigitalClock extends LinearLayout {

    private boolean mLive = true;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLive(boolean live) {
        mLive = live;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLive) {
            Calendar now = Calendar.getInstance();
            updateTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        }
    }

    public void updateTime(int hour, int minutes) {
        // Starts from now, so the date and seconds are today's; only the hour and minute are set.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minutes);
        String[] time = DateTimeUtils.getTimeString(getContext(), c);
        ((TextView) findViewById(R.id.timeDisplay)).setText(time[0]);
        ((TextView) findViewById(R.id.am_pm)).setText(time[1]);
    }

    public void setEnable(boolean enabled) {
        // Only the time and the marker change state; the week row's dimming comes from the enabled
        // argument of showWeeks instead.
        findViewById(R.id.timeDisplay).setEnabled(enabled);
        findViewById(R.id.am_pm).setEnabled(enabled);
    }
}
