/*
 * Plain stand-in for the vendor's accessory app (another app of the device): its registration
 * provider lists the capabilities of the paired accessories at .../devicecap. The paired
 * accessories are those a run or a test gives in the system property liveware.capabilities, a
 * comma-separated list of capability numbers (1 is wake-up, the smart alarm's); none by default.
 */
package com.sonyericsson.extras.liveware.aef.registration;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class RegistrationProvider extends ContentProvider {

    public static final String CAPABILITIES_PROPERTY = "liveware.capabilities";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Answers "capability=?" with the paired accessories of that capability. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "capability"});
        String capabilities = System.getProperty(CAPABILITIES_PROPERTY, "");
        int id = 0;
        for (String capability : capabilities.split(",")) {
            if (!capability.isEmpty() && (selectionArgs == null
                    || selectionArgs[0].equals(capability.trim()))) {
                cursor.addRow(new Object[] {++id, Integer.valueOf(capability.trim())});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
