/*
 * Plain stand-in for the analytics helper library (outside code, an analytics service): the tag
 * manager is not rebuilt; what the app hands it is logged, and the container counts as loaded.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

public final class GaGtmUtils {

    private static final String TAG = "GaGtmUtils";

    private static GaGtmUtils sInstance;

    public interface OnContainerLoadedListener {
        void onContainerLoaded(boolean success);
    }

    private GaGtmUtils() { }

    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    public void init(Context context, String containerKey, int defaultContainerRes,
            int dispatchPeriod, int sampleRate, OnContainerLoadedListener listener) {
        Log.d(TAG, "init " + containerKey);
        listener.onContainerLoaded(true);
    }

    public void pushEvent(String category, String action, String label, long value) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void pushAppView(String view) {
        Log.d(TAG, "view " + view);
    }
}
