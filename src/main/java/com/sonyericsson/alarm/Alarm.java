/*
 * Holds one alarm as a mutable record with public fields. It is filled either from a cursor row in
 * the order of ALARM_QUERY_COLUMNS or from a Parcel in the order writeToParcel writes, so both
 * read paths depend on positional order. Status and AlertType are stored as enum ordinals, and the
 * repeat days as a seven-bit mask in DaysOfWeek. updateCalculatedTime asks Alarms for the next
 * trigger time from hour, minutes, days and status.
 */
package com.sonyericsson.alarm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.sonyericsson.organizer.R;

import java.util.Calendar;

/**
 * One row of the alarms table.
 */
public final class Alarm implements Parcelable {

    /** State of an alarm, stored by ordinal. */
    public enum Status {
        /**
         * Ordinals are what the table and parcels hold, and the WHERE_ strings are built from
         * them, so reordering or inserting constants changes the meaning of stored rows.
         */
        UNKNOWN, ENABLED, DISABLED, SNOOZED, DISMISSED
    }

    /** What an alarm does when it rings, stored by ordinal. */
    public enum AlertType {
        /**
         * Ordinal order is persisted here too, as with Status.
         */
        SOUND_AND_VIBRATE, SOUND_ONLY, VIBRATE_ONLY
    }

    /** Columns of the alarms table. */
    public static class Columns implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmProvider.AUTHORITY
                + "/alarm");

        /**
         * Order matters: the Cursor constructor reads these columns by index 0 to 21, so a column
         * added here needs a matching read at the same position there.
         */
        public static final String[] ALARM_QUERY_COLUMNS = {
                _ID, "hour", "minutes", "daysofweek", "alarmtime", "enabled", "vibrate", "message",
                "alert", "volume", "snoozetime", "mute", "volumesetting", "silentmode",
                "keybehaviour", "autosilenttime", "smartintervalminutes", "smartenabled",
                "deleteafteruse", "status", "alerttype", "increasingvolume"};

        public static final String WHERE_ENABLED = "enabled=1";
        /**
         * DISMISSED is the fifth constant, so this builds "status=4".
         */
        public static final String WHERE_DISMISSED = "status=" + Status.DISMISSED.ordinal();
        public static final String WHERE_SNOOZED = "status=" + Status.SNOOZED.ordinal();
    }

    /**
     * Days of the week an alarm repeats on: bit 0 is Monday, bit 6 Sunday.
     */
    public static class DaysOfWeek {
        /**
         * Only bits 0 to 6 are used; 0 means the alarm does not repeat.
         */
        public int mDays;

        public DaysOfWeek(int days) {
            mDays = days;
        }

        public int getCoded() {
            return mDays;
        }

        public boolean isRepeatSet() {
            return mDays != 0;
        }

        public boolean isSet(int day) {
            // For example, day 2 (Wednesday) tests the mask 0b100.
            return (mDays & (1 << day)) != 0;
        }

        /**
         * @return the days to add to c to reach the next day this alarm repeats on, or -1 if it
         * does not repeat.
         */
        public int getNextAlarm(Calendar c) {
            if (mDays == 0) {
                return -1;
            }
            // Calendar numbers Sunday 1 to Saturday 7; adding 5 and taking the result mod 7 maps
            // Monday (2) to 0 and Sunday (1) to 6, matching the bit layout.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            int days = 0;
            // Counts forward from today, with today included, so an alarm set for today gives 0.
            // For example, on Friday (4) with only Monday set, it tries 4, 5, 6 and 0, then
            // returns 3. The loop relies on a set bit among 0 to 6.
            while (!isSet((today + days) % 7)) {
                days++;
            }
            return days;
        }
    }

    public static final Creator<Alarm> CREATOR = new Creator<Alarm>() {
        @Override
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        @Override
        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * Stays -1 until a value is read from a cursor or a parcel.
     */
    public int id = -1;
    public boolean enabled = true;
    public int hour;
    public int minutes;
    public DaysOfWeek daysOfWeek = new DaysOfWeek(0);
    public long time;
    /**
     * Not a table column: only parcels carry it, and updateCalculatedTime fills it.
     */
    public long calculatedTime;
    public boolean vibrate = true;
    public String label;
    public int volume;
    public int snoozetime = 10;
    public boolean mute;
    public boolean volumesetting;
    public boolean silentmode;
    public int keybehaviour;
    public int autosilenttime = 10;
    public int smartIntervalMinutes;
    public boolean smartEnabled;
    public boolean deleteAfterUse;
    public Status status = Status.ENABLED;
    public AlertType alertType = AlertType.SOUND_AND_VIBRATE;
    public boolean increasevolume;
    /**
     * Null means silent: the cursor constructor maps a null or ALARM_ALERT_SILENT column to null,
     * and AlarmKlaxon then plays no sound.
     */
    public Uri alert = Settings.System.DEFAULT_ALARM_ALERT_URI;
    /**
     * Only parcels carry this, so alarms read from a cursor keep -1.
     */
    public int creationUserId = -1;

    /**
     * Starts at the current hour and minute; every other field keeps its declared default.
     */
    public Alarm() {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
    }

    /** Reads the current row of a cursor over {@link Columns#ALARM_QUERY_COLUMNS}. */
    public Alarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        daysOfWeek = new DaysOfWeek(c.getInt(3));
        time = c.getLong(4);
        enabled = c.getInt(5) == 1;
        vibrate = c.getInt(6) == 1;
        label = c.getString(7);
        String alertString = c.getString(8);
        // The silent marker becomes null on this path; the parcel path only restores whatever was
        // written.
        alert = alertString == null || Alarms.ALARM_ALERT_SILENT.equals(alertString)
                ? null : Uri.parse(alertString);
        volume = c.getInt(9);
        snoozetime = c.getInt(10);
        mute = c.getInt(11) == 1;
        volumesetting = c.getInt(12) == 1;
        silentmode = c.getInt(13) == 1;
        keybehaviour = c.getInt(14);
        autosilenttime = c.getInt(15);
        smartIntervalMinutes = c.getInt(16);
        smartEnabled = c.getInt(17) == 1;
        deleteAfterUse = c.getInt(18) == 1;
        // A stored ordinal outside the enum range throws ArrayIndexOutOfBoundsException here.
        status = Status.values()[c.getInt(19)];
        alertType = AlertType.values()[c.getInt(20)];
        increasevolume = c.getInt(21) == 1;
    }

    /**
     * Must read in exactly the order writeToParcel writes, because one mismatch shifts every later
     * field.
     */
    private Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        time = p.readLong();
        calculatedTime = p.readLong();
        vibrate = p.readInt() == 1;
        label = p.readString();
        volume = p.readInt();
        snoozetime = p.readInt();
        mute = p.readInt() == 1;
        volumesetting = p.readInt() == 1;
        silentmode = p.readInt() == 1;
        keybehaviour = p.readInt();
        autosilenttime = p.readInt();
        smartIntervalMinutes = p.readInt();
        smartEnabled = p.readInt() == 1;
        deleteAfterUse = p.readInt() == 1;
        status = Status.values()[p.readInt()];
        alertType = AlertType.values()[p.readInt()];
        increasevolume = p.readInt() == 1;
        String alertString = p.readString();
        // A null written for a silent alert comes back as null.
        alert = alertString == null ? null : Uri.parse(alertString);
        creationUserId = p.readInt();
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        p.writeInt(daysOfWeek.getCoded());
        p.writeLong(time);
        p.writeLong(calculatedTime);
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeInt(volume);
        p.writeInt(snoozetime);
        p.writeInt(mute ? 1 : 0);
        p.writeInt(volumesetting ? 1 : 0);
        p.writeInt(silentmode ? 1 : 0);
        p.writeInt(keybehaviour);
        p.writeInt(autosilenttime);
        p.writeInt(smartIntervalMinutes);
        p.writeInt(smartEnabled ? 1 : 0);
        p.writeInt(deleteAfterUse ? 1 : 0);
        p.writeInt(status.ordinal());
        p.writeInt(alertType.ordinal());
        p.writeInt(increasevolume ? 1 : 0);
        p.writeString(alert == null ? null : alert.toString());
        p.writeInt(creationUserId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static String[] getAlarmQueryColumns() {
        return Columns.ALARM_QUERY_COLUMNS;
    }

    public void updateCalculatedTime() {
        // Recomputes from hour, minutes, days and status on each call and leaves the time field
        // unchanged.
        calculatedTime = Alarms.calculateAlarm(hour, minutes, daysOfWeek, status)
                .getTimeInMillis();
    }

    public String getLabelOrDefault(Context context) {
        // An empty label counts as missing, just as null does.
        return label == null || label.length() == 0
                ? context.getString(R.string.default_label) : label;
    }

    public int getDaysOfWeekMask() {
        return daysOfWeek.getCoded();
    }
}
