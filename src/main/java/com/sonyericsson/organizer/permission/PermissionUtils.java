/*
 * Static helpers: one asks whether the app holds a permission, and the other fetches the system's
 * description text of a permission to show to the user.
 */
package com.sonyericsson.organizer.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Permission checks and texts.
 */
public final class PermissionUtils {

    private PermissionUtils() { }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return the system's description of the permission.
     * @throws IllegalArgumentException if the system does not know the permission.
     */
    public static String getPermissionMessage(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        try {
            CharSequence description = pm.getPermissionInfo(permission, 0).loadDescription(pm);
            // Falls back to the permission name itself when the system has no description.
            return description == null ? permission : description.toString();
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown name becomes an unchecked exception, so callers need no try block but
            // must pass a permission the system knows.
            throw new IllegalArgumentException(e);
        }
    }
}
