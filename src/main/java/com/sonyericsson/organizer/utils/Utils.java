package com.sonyericsson.organizer.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.os.BuildCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sonyericsson.alarm.Alarm;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;
import com.sonyericsson.organizer.timer.TimerAlertFullScreen;
import com.sonyericsson.organizer.worldclock.CustomizeConfig;
import com.sonyericsson.organizer.worldclock.WorldClockFragment;
import com.sonyericsson.organizer.worldclock.weather.WeatherForecast;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Common utility methods. */
public class Utils {
    public static final float BUTTON_DISABLED_ALPHA = 0.38f;
    public static final float BUTTON_ENABLED_ALPHA = 1f;
    public static final int NO_RES_ID = 0;
    public static final double SECOND_IN_MILLIS = 1000d;
    public static final int SECS_MINS_IN_MIN_HOUR = 60;
    public static final int ALARM_LOADER_ID = 10101010;

    /**
     * Convert dp to pixels.
     *
     * @param dp Dps.
     * @return Pixels.
     */
    public static int convertDpToPx(int dp) {
        // Uses the system-wide display metrics rather than those of any context. The product is
        // truncated: 10 dp at density 2.625 gives 26 px.
        Resources resources = Resources.getSystem();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) ((dp * metrics.density));
    }

    /**
     * Throws exception if not called from the main thread.
     */
    public static void enforceMainLooper() {
        // Throws an Error, not an Exception, when the current thread is not the main one.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalAccessError("May only call from main thread.");
        }
    }

    /**
     * Helper to recover the Activity context from a Fragment or View, if possible.
     *
     * @param context The context.
     * @return Returns the Activity or null if not available.
     */
    public static Activity getActivity(Context context) {
        // Walks the base-context chain. Returns null if the chain ends without an Activity, as
        // with the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** @return a cursor loader for all alarms, sorted by time. */
    public static CursorLoader getAlarmsCursorLoader(final FragmentActivity activity) {
        // With no selection or arguments, every alarm is loaded, ordered by hour and then by
        // minutes, ascending.
        return new CursorLoader(activity,
                Alarm.Columns.CONTENT_URI,
                Alarm.getAlarmQueryColumns(),
                null,
                null,
                "hour, minutes ASC");
    }

    /**
     * Returns the {@link Bitmap} associated to the given resource id.
     * @param context The {@link Context}.
     * @param drawableResId The resource id of the Drawable.
     * @return The created Bitmap.
     */
    public static Bitmap getBitmap(@NonNull Context context, @DrawableRes int drawableResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        return getBitmapFromDrawable(drawable);
    }

    private static Bitmap getBitmapFromDrawable(Drawable drawable) {
        final Bitmap bitmap;

        // Only bitmap drawables and framework vector drawables are handled; any other type throws
        // IllegalArgumentException.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof VectorDrawable) {
            // Render the vector drawable into a new bitmap of its intrinsic size
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }

        return bitmap;
    }

    /** @return the current {@link Locale}. */
    public static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // From Android N, the first entry of the locale list is used.
        return isNOrLater() ? config.getLocales().get(0) : config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static SharedPreferences getDefaultSharedPreferences(
            Context context) {
        Context storageContext;
        // From Android N, the default preferences are moved into device-protected storage so they
        // can be read before the user unlocks the device. The move is attempted on every call.
        if (BuildCompat.isAtLeastN()) {
            storageContext = context.createDeviceProtectedStorageContext();
            if (!storageContext.moveSharedPreferencesFrom(context,
                    PreferenceManager.getDefaultSharedPreferencesName(context))) {
                // A failure is only logged; the preferences returned still come from
                // device-protected storage.
                Log.d(Utils.class.getPackage().getName(), "Failed to migrate shared preferences");
            }
        } else {
            storageContext = context;
        }
        return PreferenceManager.getDefaultSharedPreferences(storageContext);
    }

    /** Returns a 2-digit time value. */
    public static String getFormattedTimeUnit(Locale locale, int value) {
        // Pads to at least two digits: 7 gives "07", and 123 stays "123".
        return String.format(locale, "%02d", value);
    }

    /** Return the formatted remaining time string for the timer. */
    public static String getFormattedTimeUnit(Locale locale, int minutes, int seconds, int hundredths) {
        // Example: 1, 5, 9 gives "-01:05.09".
        return String.format(locale, "-%02d:%02d.%02d", minutes, seconds, hundredths);
    }

    public static int getHeadsUpNotificationId() {
        // Integer.MAX_VALUE must differ from every other notification id in use, or the
        // notifications replace each other.
        return Integer.MAX_VALUE;
    }

    /** Returns the screen density modifier. */
    public static float getScreenWidthRatio(final Context context) {
        // The context must be an Activity, or the cast fails. The result is the current window
        // width over the longest real display side: full-screen portrait at 1080x2160 gives 0.5,
        // and full-screen landscape gives 1.0.
        DisplayMetrics real = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(real);
        DisplayMetrics current = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(current);
        return (float)current.widthPixels / (float) Math.max(real.widthPixels, real.heightPixels);
    }

    public static ActionBar getSupportActionBar(FragmentActivity mActivity) {
        ActionBar actionBar;
        // Activities that are not AppCompat activities yield null, and callers treat that as "no
        // action bar".
        if (mActivity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity)mActivity).getSupportActionBar();
        } else {
            actionBar = null;
        }
        return actionBar;
    }

    /**
     * Measures the height of a TextView, limited to the screen width.
     *
     * @param screenRef screen reference
     * @param textView  the TextView
     * @return The measured height in pixels.
     */
    public static int getTextHeight(@NonNull WindowManager screenRef, @NonNull TextView textView) {
        DisplayMetrics metrics = new DisplayMetrics();
        screenRef.getDefaultDisplay().getMetrics(metrics);
        // Width is capped at the screen width and height is left open, so long text wraps and the
        // measured height grows.
        textView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();
    }

    public static Intent getTimerAlertFullScreenIntent(Context context) {
        Intent intent = new Intent(context, TimerAlertFullScreen.class);
        // NEW_TASK allows starting from a non-Activity context. NO_USER_ACTION keeps this launch
        // from counting as a user action for the activity being left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return intent;
    }

    /**
     * Returns a tinted {@link Drawable} associated to the given resource id.
     *
     * @param resources The {@link Resources} object to load the Drawable from.
     * @param drawableResId The resource id of the Drawable.
     * @param colorResId The resource id of the color to tint with.
     * @return The created Drawable.
     */
    public static Drawable getTintedDrawable(@NonNull Resources resources,
            @DrawableRes int drawableResId, @ColorRes int colorResId) {

        Drawable drawable = resources.getDrawable(drawableResId);
        Drawable tintedDrawable = DrawableCompat.wrap(drawable);
        // Mutating before tinting keeps the tint from reaching other drawables that share the same
        // resource state.
        tintedDrawable.mutate();
        DrawableCompat.setTint(tintedDrawable, resources.getColor(colorResId));

        return tintedDrawable;
    }

    /**
     * Returns a vector Drawable associated to the given resource id.
     *
     * @param context The {@link Context}.
     * @param vectorDrawableResId The drawable resource id.
     * @return The created drawable.
     */
    public static Drawable getVectorDrawable(Context context, @DrawableRes int vectorDrawableResId) {
        Resources resources = context.getResources();
        return VectorDrawableCompat.create(resources, vectorDrawableResId, context.getTheme());
    }

    public static boolean hasInternetAccess(Context context) {
        boolean hasAccess;
        // When the data-usage setting applies, access follows the stored weather_forecast flag,
        // which is false if never set. Otherwise the result is always true. Network state is not
        // checked here.
        if (CustomizeConfig
                .getInstance().getShowDataUsage(context)) {
            SharedPreferences settings = context.getSharedPreferences(
                    WorldClockFragment.PREF_MAIN_NAME, Context.MODE_PRIVATE);
            hasAccess = settings.getBoolean(WeatherForecast.KEY_WEATHER_FORECAST, false);
        } else {
            hasAccess = true;
        }
        return hasAccess;
    }

   /**
     * Returns time array (hours, minutes, seconds) after converting total milliseconds.
     *
     * @param duration             input duration in `tu` units.
     * @param tu                   specifies the time unit
     * @param shouldCorrectTime    checks 60 value for min, sec
     * @return an array of hours, minutes and seconds.
     */
    public static int[] hoursMinutesSeconds(long duration, TimeUnit tu, boolean shouldCorrectTime) {
        // Negative durations are clamped to zero. Hours are not wrapped at 24.
        long totalMillisec = tu.toMillis(duration);
        if (totalMillisec < 0) {
            totalMillisec = 0;
        }
        int hours = (int) (totalMillisec / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (totalMillisec / DateUtils.MINUTE_IN_MILLIS) % SECS_MINS_IN_MIN_HOUR;
        // seconds are rounded up
        int seconds = (int) (Math.ceil(totalMillisec / SECOND_IN_MILLIS)
                - (SECS_MINS_IN_MIN_HOUR * (totalMillisec / DateUtils.MINUTE_IN_MILLIS)));

        // Rounding up can make seconds reach 60, so this carries it into the next unit. Example:
        // 3,599,500 ms gives 0:59:60, then 0:60:00, then 1:00:00. Without correction the raw 60 is
        // returned, e.g. 59,500 ms gives 0 h, 0 m, 60 s.
        if (shouldCorrectTime) {
            if (seconds == SECS_MINS_IN_MIN_HOUR) {
                seconds = 0;
                minutes++;
            }
            if (minutes == SECS_MINS_IN_MIN_HOUR) {
                minutes = 0;
                hours++;
            }
        }
        return new int[]{hours, minutes, seconds};
    }

    public static boolean isCallStateIdle(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only while no call is ringing, active or on hold.
        return (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    public static boolean isFragmentVisible(Fragment fragment) {
        return fragment != null && fragment.isVisible();
    }

    public static boolean isInMultiWindowLandscape(Activity activity) {
        return isInMultiWindowMode(activity) && isPhoneLandscape(activity);
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        // The API-level check runs first because Activity.isInMultiWindowMode exists only from
        // Android N. A null activity gives false.
        return Utils.isNOrLater() && activity != null && activity.isInMultiWindowMode();

    }

    public static boolean isInMultiWindowPortrait(Activity activity) {
        return isInMultiWindowMode(activity) && isPhonePortrait(activity);
    }

    public static boolean isLOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** @return true if there is a network available. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Requires a connected active network. Whether the internet is actually reachable is not
        // tested.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Indicates whether the current orientation of the phone is landscape.
     *
     * @param context The app's current context.
     * @return {@code true} if the phone is in landscape mode, {@code false} otherwise.
     */
    public static boolean isPhoneLandscape(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // Based on display rotation from the device's natural orientation, not on window size.
        // isWindowLandscape compares window sizes instead.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    /**
     * Indicates whether the current orientation of the phone is portrait.
     *
     * @param context The app's current context.
     * @return {@code true} if the phone is in portrait mode, {@code false} otherwise.
     */
    public static boolean isPhonePortrait(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
    }

    /**
     * Indicates if the layout direction is right to left for the default Locale.
     *
     * @return true if RTL
     */
    public static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /** Indicates if the layout direction is right to left for the specified Locale. */
    public static boolean isRTL(Locale locale) {
        // Only the first character of the locale's display name, rendered in that locale, decides
        // the result.
        byte directionality = Character.getDirectionality(locale.getDisplayName(locale).charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Indicates whether the current orientation of the window is landscape.
     *
     * @param context The app's current context.
     * @return {@code true} if the window is in landscape mode, {@code false} otherwise.
     */
    public static boolean isWindowLandscape(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The context must be an Activity. A square window counts as not landscape.
        if (dm.widthPixels > dm.heightPixels) {
            return true;
        }
        return false;
    }

    /** Restarts the alarms loader of the given fragment. */
    public static Loader<Cursor> restartAlarmsLoader(Fragment fragment, Bundle args,
            LoaderManager.LoaderCallbacks<Cursor> callback) {
        // Any existing loader with ALARM_LOADER_ID is replaced, so its earlier data is dropped.
        return fragment.getLoaderManager().restartLoader(ALARM_LOADER_ID, args, callback);
    }

    /**
     * Setups the ActionBar options.
     *
     * @param activity         The activity whose ActionBar is set up.
     * @param titleResId       The ActionBar title resource id.
     * @param iconResId        The ActionBar icon resource id.
     * @param actionBarOptions The necessary ActionBar options in the form of a bitset.
     *                         See {@link ActionBar#setDisplayOptions(int)} for details about
     *                         possible options and their value.
     * @return <code>true</code> if the ActionBar has been setup,
     * <code>false</code> otherwise.
     */
    public static boolean setActionBarOptions(final FragmentActivity activity,
            @StringRes final int titleResId, @DrawableRes final int iconResId,
            final int actionBarOptions) {
        // The result is false only when the activity has no AppCompat action bar.
        boolean result = true;
        ActionBar actionBar = getSupportActionBar(activity);
        if (actionBar != null) {

            int mActionBarOptions = actionBar.getDisplayOptions();
            // The new options are ORed into the current ones, so this only adds flags and never
            // clears them. Passing 0 leaves them unchanged.
            actionBar.setDisplayOptions(mActionBarOptions | actionBarOptions);
            // NO_RES_ID (0) leaves the title, or below it the icon, unchanged.
            if (titleResId != 0) {
                actionBar.setTitle(titleResId);
            }
            if (iconResId != 0) {
                actionBar.setIcon(iconResId);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Sets the ActionBar options for a custom view ActionBar with custom title.
     *
     * @param activity   The activity whose ActionBar is set up.
     * @param titleResId The ActionBar title resource id.
     * @param iconResId  The ActionBar icon resource id.
     * @return <code>true</code> if the ActionBar has been setup,
     * <code>false</code> otherwise.
     */
    public static boolean setActionBarOptionsCustomWithIcon(final FragmentActivity activity,
            @StringRes int titleResId, @DrawableRes int iconResId) {
        return setActionBarOptions(activity, titleResId, iconResId, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Sets the ActionBar options for an ActionBar with up option (with title).
     *
     * @param activity   The activity whose ActionBar is set up.
     * @param titleResId The ActionBar title resource id.
     * @return <code>true</code> if the ActionBar has been setup,
     * <code>false</code> otherwise.
     */
    public static boolean setActionBarOptionsHomeAsUp(final FragmentActivity activity,
            @StringRes final int titleResId) {
        return setActionBarOptions(activity, titleResId, NO_RES_ID, ActionBar.DISPLAY_HOME_AS_UP);
    }

    /**
     * Sets the ActionBar options for custom view ActionBar (with title).
     *
     * @param activity   The activity whose ActionBar is set up.
     * @param titleResId The ActionBar title resource id.
     * @return <code>true</code> if the ActionBar has been setup,
     * <code>false</code> otherwise.
     */
    public static boolean setActionBarOptionsHomeAsUpCustom(final FragmentActivity activity,
            @StringRes final int titleResId) {
        return setActionBarOptions(activity, titleResId, NO_RES_ID, ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Sets the ActionBar title option.
     *
     * @param activity   The activity whose ActionBar is set up.
     * @param titleResId The ActionBar title resource id.
     * @return <code>true</code> if the ActionBar has been setup,
     * <code>false</code> otherwise.
     */
    public static boolean setActionBarTitle(final FragmentActivity activity,
                                            @StringRes final int titleResId) {
        return setActionBarOptions(activity, titleResId, NO_RES_ID, 0);
    }

    /**
     * Shows a long time Snackbar
     * @param view The view.
     * @param msg The message
     */
    public static void showLongSnackbar(View view, String msg) {
        final Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);

        Resources res = view.getResources();
        snackbar.getView().setBackgroundColor(
                res.getColor(R.color.snackbar_background));

        // The message is announced in addition to showing the Snackbar.
        if (Organizer.isAccessibilityEnabled()) {
            //we just have to announce the snackbar msg text, no extra hints needed
            view.announceForAccessibility(msg);
        }
        snackbar.show();
    }

    /**
     * Adjust the original dimen, if the screen's ratio is below the ratio limit.
     *
     * @param context    The current context.
     * @param originalDimen The original dimen.
     * @param ratioUpperLimit       The dimen will be changed when the screen's ratio is below this limit.
     * @return The original or adjusted dimen.
     */
    public static float adjustDimen(final Context context, final float originalDimen, final float ratioUpperLimit) {
        float screenWidthRatio = getScreenWidthRatio(context);
        final float value;
        // Example: ratio 0.5 under a limit of 0.8 scales 20 to 10. At or above the limit, the
        // value is returned unchanged.
        if (screenWidthRatio < ratioUpperLimit) {
            value = screenWidthRatio * originalDimen;
        } else {
            value = originalDimen;
        }
        return value;
    }

    /**
     * Adjust the views LayoutParams with given ratios.
     *
     * @param context    The current context.
     * @param view          The view to adjust the layout params.
     * @param ratioUpperLimit       The layout params will be changed when the screen's ratio is below this limit.
     * @param correctionFactor   The correction factor for width and height.
     */
    public static void adjustLayoutParams(final Context context, final View view, final float ratioUpperLimit,
                                          final float correctionFactor) {

        // Uses the same ratio as adjustDimen, but changes the view's layout params in place.
        float screenWidthRatio = getScreenWidthRatio(context);

        if (screenWidthRatio < ratioUpperLimit) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // Only fixed positive sizes are scaled; MATCH_PARENT and WRAP_CONTENT are negative and
            // stay as they are. Example: width 200 px, ratio 0.5 and factor 1.2 give 120 px.
            if (layoutParams.width > 0) {
                // A correction factor of zero or less counts as 1.
                float widthRatio = correctionFactor > 0 ? correctionFactor : 1;
                layoutParams.width = (int) (layoutParams.width * screenWidthRatio * widthRatio);
            }

            if (layoutParams.height > 0) {
                float hRatio = correctionFactor > 0 ? correctionFactor : 1;
                layoutParams.height = (int) (layoutParams.height * screenWidthRatio * hRatio);
            }

            // Margins are scaled by the ratio alone, without the correction factor.
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMarginEnd((int) (marginLayoutParams.getMarginEnd() * screenWidthRatio));
                marginLayoutParams.setMarginStart((int) (marginLayoutParams.getMarginStart() * screenWidthRatio));
                marginLayoutParams.topMargin = (int) (marginLayoutParams.topMargin * screenWidthRatio);
                marginLayoutParams.bottomMargin = (int) (marginLayoutParams.bottomMargin * screenWidthRatio);
            }
        }
    }

    /**
    * Utility method for start the specified {@link Service} as a foreground
    * one. On Oreo and above, the given intent will be started using
    * {@code startForegroundService(Intent)}. On previous versions, a simple {@code startService(Intent)} will be
    * performed to start the same Service.
    *
    * @param serviceIntent The intent to perform the start with.
    */
    public static void startForegroundService(@NonNull Context context, @NonNull Intent serviceIntent) {
        // Above N_MR1 means Android O or later. There, a service started this way must call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
