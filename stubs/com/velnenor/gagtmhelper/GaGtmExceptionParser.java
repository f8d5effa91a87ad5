/*
 * Plain stand-in for the analytics helper library (outside code, an analytics service): exception
 * reporting is not rebuilt, so enabling it only logs.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

public final class GaGtmExceptionParser {

    private GaGtmExceptionParser() { }

    public static void enableExceptionParsing(Context context) {
        Log.d("GaGtmExceptionParser", "exception parsing enabled");
    }
}
