/*
 * On each broadcast it receives, it runs three Alarms steps in a fixed order: handling outdated
 * alarm alerts, disabling expired alarms, then scheduling the next alert.
 */
package com.sonyericsson.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the alarms again after boot and when the time or the time zone changes.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("AlarmInitReceiver " + intent.getAction());
        Alarms.makeOutDatedAlarmAlert(context);
        Alarms.disableExpiredAlarms(context);
        Alarms.setNextAlert(context);
    }
}
