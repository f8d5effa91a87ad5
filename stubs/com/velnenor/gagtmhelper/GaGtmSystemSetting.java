/*
 * Stand-in for the analytics helper library (outside code, an analytics service): reads the
 * device's analytics setting, the system property persist.sys.ga_setting; 1 allows analytics,
 * anything else (also unset) keeps it off.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public final class GaGtmSystemSetting {

    static final String GA_SETTING_PROPERTY = "persist.sys.ga_setting";

    private GaGtmSystemSetting() { }

    public static int readSomcGaSetting(Context context) {
        try {
            return Integer.parseInt(SystemPropertiesProxy.get(context, GA_SETTING_PROPERTY).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
