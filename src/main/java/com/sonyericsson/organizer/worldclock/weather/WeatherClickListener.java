/*
 * Handles the OK press of the weather dialog by dismissing the dialog and opening the forecast for
 * the stored item. launchForecast picks the launcher through WeatherIcon.isServerSina. The Sina
 * path starts an activity by its action alone, while the other path opens the item's uri in a
 * viewer, adding a partner parameter and the user's temperature unit. Either launcher logs and
 * returns false when no activity can handle its intent.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.sonyericsson.organizer.worldclock.WorldClockFragment;
import com.sonyericsson.organizer.worldclock.WorldClockListFragment;

/**
 * The Class WeatherClickListener.
 */
public class WeatherClickListener implements DialogInterface.OnClickListener {

    private static final String ACTION_SINA = "sina.mobile.tianqitong.SHOW_CITY";
    private WeatherInfoItem mInfo;
    private static final String TAG = "WeatherClickListener";
    private Context mContext;

    /**
     * Instantiates a new weather click listener.
     *
     * @param info
     *            the weather information
     * @param context
     *            the application context
     */
    public WeatherClickListener(WeatherInfoItem info, Context context) {
        mInfo = info;
        mContext = context;
    }

    /**
     * Launch AccuWeather forecast.
     *
     * @param context
     *            the application context
     * @param info
     *            the weather information
     * @return true, if successfully launched an activity.
     */
    private static boolean launchAccuWeatherForecast(Context context, WeatherInfoItem info) {
        Resources res = context.getResources();
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                WorldClockFragment.PREF_TEMPERATURE_NAME, Context.MODE_PRIVATE);
        // The unit comes from the temperature preference file, falling back to
        // WeatherUtils.isDefaultCelsius when the user never set it. Example: with Celsius the
        // request ends in "&unit=c", otherwise in "&unit=f".
        boolean isCelsius = sharedPreferences.getBoolean(WorldClockListFragment.KEY_TEMPERATURE_FORMAT,
                WeatherUtils.isDefaultCelsius(res));
        String request = info.uri + "?" + "partner=YOUR_PARTNER_ID" + (isCelsius ? "&unit=c"
                : "&unit=f");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request));
        // NEW_TASK lets the launch work from a Context that is not an Activity, which
        // launchForecast accepts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot launch activity. " + e.getMessage());
        }
        return false;
    }

    /**
     * Launch the forecast of the weather broker in use.
     *
     * @param context
     *            the context
     * @param info
     *            the weather information
     */
    public static void launchForecast(Context context, WeatherInfoItem info) {
        // Nothing is launched when the item has no uri, even on the Sina path, which does not use
        // it.
        if (info.uri != null) {
            if (WeatherIcon.isServerSina(context)) {
                launchSinaForecast(context, info);
            } else {
                launchAccuWeatherForecast(context, info);
            }
        }
    }

    private static boolean launchSinaForecast(Context context, WeatherInfoItem info) {
        Intent intent = new Intent(ACTION_SINA);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Cannot launch activity. " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed before launching, so it closes even when no activity can be
        // started.
        dialog.dismiss();
        launchForecast(mContext, mInfo);
    }
}
