/*
 * Keeps at most one toast in a static field. setToast cancels the earlier toast and stores the new
 * one, which the caller still shows itself.
 */
package com.sonyericsson.alarm;

import android.widget.Toast;

/**
 * Keeps the one toast on screen: showing another cancels it.
 */
public final class ToastMaster {

    private static Toast sToast;

    private ToastMaster() { }

    public static void setToast(Toast toast) {
        cancelToast();
        sToast = toast;
    }

    public static void cancelToast() {
        if (sToast != null) {
            sToast.cancel();
        }
        // The field is cleared even when it was already null, so a second call does nothing.
        sToast = null;
    }
}
