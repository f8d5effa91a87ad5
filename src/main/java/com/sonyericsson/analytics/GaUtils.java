package com.sonyericsson.analytics;

import android.content.Context;
import android.util.Log;

import com.sonyericsson.organizer.R;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;

/**
 * Static helpers that forward analytics events and views, only after setupAnalytics has found
 * analytics enabled.
 */
public class GaUtils {
    private static final String LOG_TAG = "GaUtils";

    /**
     * String containing the constant event category for a triggered alarm.
     */
    public static final String TRIGGERED_ALARM_CATEGORY = "Triggered Alarm Event";

    /**
     * String containing the constant event description for triggered alarm.
     */
    public static final String ALARM_TRIGGERED = "Alarm Triggered";

    /**
     * String containing the constant event category for an application start.
     */
    public static final String STARTING_APP_CATEGORY = "App Launch Event";

    /**
     * String containing the constant event description for starting application from Icon action.
     */
    public static final String STARTING_FROM_ICON = "App started from launcher";
    /**
     * String containing the constant event description for starting application from Notification.
     */
    public static final String STARTING_FROM_NOTIFICATION = "App started from notification";

    /**
     * Stays false until setupAnalytics reads the setting as 1. Until then sendEvent and sendView
     * do nothing.
     */
    private static boolean sIsAnalyticsEnabled = false;

    /* Whether analytics has already been set up. */
    private static boolean setup = false;

    /**
     * Sends an event to the analytics collection instance.
     *
     * @param eventCategory The type (category) for the event being sent.
     * @param eventDetails Additional details for the event being sent.
     */
    public static void sendEvent(String eventCategory, String eventDetails) {
        if (sIsAnalyticsEnabled) {
            // Every event is pushed with an empty label and a value of 0.
            GaGtmUtils.getInstance().pushEvent(eventCategory, eventDetails, "", 0L);
        }
    }

    /**
     * Sends a new view to the analytics collection instance.
     *
     * @param view The unique String identifier for the view currently in focus.
     */
    public static void sendView(String view) {
        if (sIsAnalyticsEnabled) {
            GaGtmUtils.getInstance().pushAppView(view);
        }
    }

    /**
     * Starts up the analytics tracker.
     *
     * @param context The application context.
     */
    public static void setupAnalytics(Context context) {
        // The setting is re-read on every call until analytics ends up enabled, so a later switch
        // to 1 is picked up on the next call.
        if (!setup) {
            // Only the value 1 enables analytics. Any other value leaves it off.
            sIsAnalyticsEnabled = GaGtmSystemSetting.readSomcGaSetting(context) == 1;
            // Setup analytics and google exception reporting
            if (sIsAnalyticsEnabled) {
                GaGtmExceptionParser.enableExceptionParsing(context);
                GaGtmUtils.getInstance().init(context,
                        context.getString(R.string.gtm_container_key),
                        R.raw.gtm_container, 1, 2,
                        new GaGtmUtils.OnContainerLoadedListener() {
                            @Override
                            public void onContainerLoaded(boolean success) {
                                Log.d(LOG_TAG, "Container loaded success=" + success);
                            }
                        });
                // Set only on the enabled path, so exception parsing and init run at most once per
                // process.
                setup = true;
            }
        }
    }
}
