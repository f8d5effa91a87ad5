/*
 * Holds one process-wide partial CPU wake lock in a static field. Acquiring while it is held does
 * nothing, and releasing clears the field, so the next acquire makes a fresh lock. Callers share
 * it without counting, so one release ends it for all of them.
 */
package com.sonyericsson.alarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake from the alarm broadcast until the klaxon rings.
 */
public final class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    private AlarmAlertWakeLock() { }

    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "organizer:alarm");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
