/*
 * Serves one SQLite table of alarms to content resolvers, on a collection Uri ending in "alarm"
 * and item Uris ending in "alarm/<id>". Every query, update and delete passes its Uri through
 * where and args, which narrow an item Uri to its row by adding an _id test and the matching id
 * value together. The database helper is made in onCreate, and the database itself opens on first
 * use. Each write notifies a Uri, and each cursor watches the Uri it was queried on, so open
 * cursors learn of later changes.
 */
package com.sonyericsson.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * The alarms table, served at {@link Alarm.Columns#CONTENT_URI}.
 */
public class AlarmProvider extends ContentProvider {

    static final String AUTHORITY = "com.sonyericsson.organizer.alarms";

    private static final String TABLE = "alarms";
    private static final int ALARMS = 1;
    private static final int ALARM_ID = 2;
    /**
     * A Uri matching neither pattern gets NO_MATCH, which where, args and getType all treat like
     * an item Uri.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "alarm", ALARMS);
        MATCHER.addURI(AUTHORITY, "alarm/#", ALARM_ID);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id INTEGER PRIMARY KEY is SQLite's row id, so the id that insert returns is the new
            // row's _id.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, hour INTEGER, "
                    + "minutes INTEGER, daysofweek INTEGER, alarmtime INTEGER, enabled INTEGER, "
                    + "vibrate INTEGER, message TEXT, alert TEXT, volume INTEGER, "
                    + "snoozetime INTEGER, mute INTEGER, volumesetting INTEGER, "
                    + "silentmode INTEGER, keybehaviour INTEGER, autosilenttime INTEGER, "
                    + "smartintervalminutes INTEGER, smartenabled INTEGER, "
                    + "deleteafteruse INTEGER, status INTEGER, alerttype INTEGER, "
                    + "increasingvolume INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    /** Limits a where clause to the row of an item Uri, whose id {@link #args} adds. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) == ALARMS) {
            return selection;
        }
        // The id test comes first so its placeholder lines up with the id that args puts at index
        // 0. The caller's clause is wrapped in parentheses so an OR inside it cannot get past the
        // id test.
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) == ALARMS) {
            return selectionArgs;
        }
        // Example: Uri .../alarm/7 with selectionArgs {"1"} gives {"7", "1"}, matching "_id=? AND
        // (enabled=?)" from where. With null args it gives {"7"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        // Ties the cursor to the queried Uri, so a later notifyChange on that Uri, or on a row Uri
        // beneath it, reaches the cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == ALARMS
                ? "vnd.android.cursor.dir/alarms" : "vnd.android.cursor.item/alarms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The Uri argument is not read: every insert goes to the one table, and the returned row
        // Uri is built on the content Uri from the id that insert gives back.
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id);
        notifyChange(row);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
        // Notifies the Uri as given, even when no row matched and count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }
}
