/*
 * Parcelable value holding a permission name, the label shown for it and the preference key its
 * choice is stored under. Instances travel in intent extras as an array.
 */
package com.sonyericsson.organizer.permission;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One permission of the consent screen: its label, and the preference key its choice is stored
 * under.
 */
public class PermissionItem implements Parcelable {

    public final String permission;
    public final String label;
    public final String prefKey;

    public PermissionItem(String permission, String label, String prefKey) {
        this.permission = permission;
        this.label = label;
        this.prefKey = prefKey;
    }

    public static final Creator<PermissionItem> CREATOR = new Creator<PermissionItem>() {
        @Override
        public PermissionItem createFromParcel(Parcel in) {
            // Reads the three strings in the order writeToParcel writes them: permission, label,
            // prefKey. Changing one order without the other swaps the fields.
            return new PermissionItem(in.readString(), in.readString(), in.readString());
        }

        @Override
        public PermissionItem[] newArray(int size) {
            return new PermissionItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(permission);
        dest.writeString(label);
        dest.writeString(prefKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
