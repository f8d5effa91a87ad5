/*
 * Process-wide singleton that reads a boolean resource deciding whether a data usage warning is
 * shown, returning false when the context or its resources are null.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;

import com.sonyericsson.organizer.R;

public class CustomizeConfig {
    private static CustomizeConfig mConfig = new CustomizeConfig();
    public static CustomizeConfig getInstance() {
        return mConfig;
    }

    public boolean getShowDataUsage(Context context) {
        if (context != null) {
            if (context.getResources() != null) {
                return context.getResources().getBoolean(R.bool.config_showDataUsageWarning);
            }
        }
        return false;
    }
}
