/*
 * Keeps the stopwatch's state as wall-clock marks rather than a running counter, so the elapsed
 * time can be recomputed at any moment from System.currentTimeMillis. start records the start mark
 * and pause records when the pause began. resume adds the pause's length to the skipped total, and
 * getMillis subtracts the start and the skipped time from now. Each lap is measured against the
 * total at the previous lap. The state is Parcelable, and every mark also has a getter and setter.
 */
package com.sonyericsson.organizer.stopwatch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stopwatch: its mode (0 reset, 1 paused, 2 running) and the wall-clock marks its times are
 * counted from.
 */
public class Stopwatch implements Parcelable {

    public static final int RESET = 0;
    public static final int PAUSED = 1;
    public static final int RUNNING = 2;

    private int mMode = RESET;
    private long mStartTimeMillis;
    private long mPauseStartTimeMillis;
    /**
     * Total length of all finished pauses since the start.
     */
    private long mSkippedTimeMillis;
    /**
     * Running total at which the current lap began; it is 0 before the first lap.
     */
    private long mLastLapTimeMillis;
    /**
     * Total captured at the last lap taken from the notification, read back by
     * getTotalTimeMillisNotification.
     */
    private long mNotificationTotalTimeMillis;

    public Stopwatch() {
    }

    private Stopwatch(Parcel in) {
        mMode = in.readInt();
        mStartTimeMillis = in.readLong();
        mPauseStartTimeMillis = in.readLong();
        mSkippedTimeMillis = in.readLong();
        mLastLapTimeMillis = in.readLong();
    }

    public static final Creator<Stopwatch> CREATOR = new Creator<Stopwatch>() {
        @Override
        public Stopwatch createFromParcel(Parcel in) {
            return new Stopwatch(in);
        }

        @Override
        public Stopwatch[] newArray(int size) {
            return new Stopwatch[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMode);
        dest.writeLong(mStartTimeMillis);
        dest.writeLong(mPauseStartTimeMillis);
        dest.writeLong(mSkippedTimeMillis);
        dest.writeLong(mLastLapTimeMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Starts from zero whatever the mode, clearing the skipped time and the laps.
     */
    public void start() {
        mMode = RUNNING;
        mStartTimeMillis = System.currentTimeMillis();
        mSkippedTimeMillis = 0;
        mLastLapTimeMillis = 0;
    }

    public void pause() {
        // Does nothing unless the stopwatch is running, so a second pause does not move the pause
        // mark.
        if (mMode == RUNNING) {
            mMode = PAUSED;
            mPauseStartTimeMillis = System.currentTimeMillis();
        }
    }

    public void resume() {
        if (mMode == PAUSED) {
            // Example: paused at 5000 and resumed at 8000, so 3000 ms is added to the skipped
            // time.
            mSkippedTimeMillis += System.currentTimeMillis() - mPauseStartTimeMillis;
            mMode = RUNNING;
        }
    }

    public void reset() {
        mMode = RESET;
        mStartTimeMillis = 0;
        mPauseStartTimeMillis = 0;
        mSkippedTimeMillis = 0;
        mLastLapTimeMillis = 0;
    }

    /** @return the time run, pauses left out. */
    public long getMillis() {
        switch (mMode) {
            case RUNNING:
                // Example: started at 1000, with 3000 ms skipped and now at 10000, this gives 6000
                // ms.
                return System.currentTimeMillis() - mStartTimeMillis - mSkippedTimeMillis;
            case PAUSED:
                // Uses the pause mark instead of now, so the value stays fixed while paused.
                return mPauseStartTimeMillis - mStartTimeMillis - mSkippedTimeMillis;
            default:
                return 0;
        }
    }

    /** @return the time of the current lap; with resetLap a new lap starts now. */
    public long getLapMillis(boolean resetLap) {
        long millis = getMillis();
        // Example: with the last lap at 6000 and a total of 9000 now, this gives a 3000 ms lap;
        // with resetLap the next lap counts from 9000.
        long lap = millis - mLastLapTimeMillis;
        if (resetLap) {
            mLastLapTimeMillis = millis;
        }
        return lap;
    }

    /** Ends the current lap for a lap taken from the notification, and returns its time. */
    public long getLapTimeMillisNotification() {
        // Stores the total first and then ends the lap with getLapMillis(true), so the
        // notification can show both values for that lap.
        mNotificationTotalTimeMillis = getMillis();
        return getLapMillis(true);
    }

    /** @return the total time at the lap last taken from the notification. */
    public long getTotalTimeMillisNotification() {
        return mNotificationTotalTimeMillis;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Sets only the mode, without touching the marks; the caller must keep the marks consistent
     * with it.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        mStartTimeMillis = startTimeMillis;
    }

    public long getPauseStartTimeMillis() {
        return mPauseStartTimeMillis;
    }

    public void setPauseStartTimeMillis(long pauseStartTimeMillis) {
        mPauseStartTimeMillis = pauseStartTimeMillis;
    }

    public long getSkippedTimeMillis() {
        return mSkippedTimeMillis;
    }

    public void setSkippedTimeMillis(long skippedTimeMillis) {
        mSkippedTimeMillis = skippedTimeMillis;
    }

    public long getLastLapTimeMillis() {
        return mLastLapTimeMillis;
    }

    public void setLastLapTimeMillis(long lastLapTimeMillis) {
        mLastLapTimeMillis = lastLapTimeMillis;
    }
}
