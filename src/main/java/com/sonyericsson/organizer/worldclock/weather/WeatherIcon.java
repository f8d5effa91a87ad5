/*
 * Shows one weather reading as a condition icon with a temperature label, and builds a spoken
 * description of it when accessibility is on. The constructor checks once whether the server is
 * Sina (isServerSina) and inflates the layout. Each call to setWeatherInfo stores the temperature,
 * looks up the icon through the shared WeatherIconMapper singleton, redraws the label through
 * setTemperatureFormat and, with accessibility on, calls updateContentDescription. That last
 * method reads back the stored temperature and unit, and maps the condition code through a second
 * table of string resources. The icon table and the description table are keyed by the same code
 * numbering for the chosen server.
 */
package com.sonyericsson.organizer.worldclock.weather;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.alarm.AlarmUtil;
import com.sonyericsson.organizer.Organizer;
import com.sonyericsson.organizer.R;

import java.util.Locale;

/**
 * Current weather widget class, displays current temperature and weather
 * condition icon.
 */
public class WeatherIcon extends FrameLayout {

    private ImageView mImageView;

    private TextView mCurrentTempView;

    /**
     * Set only after a non-null item arrives. setTemperatureFormat redraws the label only while
     * this is true, so a cleared widget keeps an empty label.
     */
    private boolean mUpdateComplete = false;

    /**
     * Treated as Celsius: the display shows it as is, or passes it through c2f when mIsCelsius is
     * false.
     */
    private int mCurrentTemp;

    private boolean mIsCelsius = true;

    /**
     * Maps a condition code to a string resource id. It stays null until accessibility is found
     * enabled, either in the constructor or later in updateContentDescription.
     */
    private SparseIntArray mIconContentDescriptions;

    /**
     * Fixed at construction. It picks which code numbering both the description table and the icon
     * mapper use.
     */
    private boolean mIfServerIsSina = false;

    /**
     * Identify the hide dialog options.
     */
    public static final String KEY_WEATHER_HIDE_DIALOG =
            "WEATHER_HIDE_DIALOG";

    /**
     * Creates a new weather icon widget.
     *
     * @param context application context
     * @param attrs xml attributes
     */
    public WeatherIcon(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Read once per widget. It decides this widget's description table, and also the
        // process-wide icon table if this is the first mapper lookup.
        mIfServerIsSina = isServerSina(context);
        // With accessibility off now, the table is built later on demand, so turning TalkBack on
        // afterwards still works.
        if (Organizer.isAccessibilityEnabled()) {
            initIconContentDescriptions(mIfServerIsSina);
        }

        // Inflated without a parent and then added, so the layout's root becomes this frame's
        // single child.
        View view = View.inflate(context, R.layout.weather_icon, null);
        mImageView = (ImageView) view.findViewById(R.id.weather_icon);
        mCurrentTempView = (TextView) view.findViewById(R.id.current_temp);
        addView(view);
    }

    /**
     * Integer arithmetic truncates toward zero. For example, 21 gives 189/5 = 37, plus 32 is 69;
     * -3 gives -27/5 = -5, plus 32 is 27.
     */
    private int c2f(final int value) {
        return value * 9 / 5 + 32;
    }

    /**
     * Returns 0 for a code the mapper's table lacks. setWeatherInfo treats 0 as "no icon".
     */
    private int getForecastImage(final int code) {
        return WeatherIconMapper.getInstance(mIfServerIsSina).getIcon(code);
    }

    /**
     * Creates and stores in mIconContentDescriptions map
     * strings according to the supported weather codes.
     */
    private void initIconContentDescriptions(boolean ifServerIsSina) {
        // Each call replaces the whole map with a fresh one. The two branches use different
        // numberings, so code 1 reads as sunny in the first table and as cloudy in the second.
        mIconContentDescriptions = new SparseIntArray();
        if (!ifServerIsSina) {
            mIconContentDescriptions.put(1,
                    R.string.accessibility_weather_sunny);
            mIconContentDescriptions.put(30,
                    R.string.accessibility_weather_sunny);
            mIconContentDescriptions.put(5,
                    R.string.accessibility_weather_sun_haze);
            mIconContentDescriptions.put(2,
                    R.string.accessibility_weather_sun_partly_cloudy);
            mIconContentDescriptions.put(3,
                    R.string.accessibility_weather_sun_mostly_cloudy);
            mIconContentDescriptions.put(4,
                    R.string.accessibility_weather_sun_partly_cloudy);
            mIconContentDescriptions.put(21,
                    R.string.accessibility_weather_sun_partly_cloudy);
            mIconContentDescriptions.put(14,
                    R.string.accessibility_weather_partly_sunny_with_showers);
            mIconContentDescriptions.put(6,
                    R.string.accessibility_weather_sun_mostly_cloudy);
            mIconContentDescriptions.put(7,
                    R.string.accessibility_weather_cloudy);
            mIconContentDescriptions.put(8,
                    R.string.accessibility_weather_night_mostly_cloudy);
            mIconContentDescriptions.put(11,
                    R.string.accessibility_weather_fog);
            mIconContentDescriptions.put(12,
                    R.string.accessibility_weather_showers);
            mIconContentDescriptions.put(13,
                    R.string.accessibility_weather_showers);
            mIconContentDescriptions.put(39,
                    R.string.accessibility_weather_showers);
            mIconContentDescriptions.put(40,
                    R.string.accessibility_weather_night_mostly_cloudy_with_showers);
            mIconContentDescriptions.put(18,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(15,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(16,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(17,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(41,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(42,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(32,
                    R.string.accessibility_weather_windy);
            mIconContentDescriptions.put(33,
                    R.string.accessibility_weather_night);
            mIconContentDescriptions.put(37,
                    R.string.accessibility_weather_night_haze);
            mIconContentDescriptions.put(34,
                    R.string.accessibility_weather_night_partly_cloudy);
            mIconContentDescriptions.put(35,
                    R.string.accessibility_weather_night_partly_cloudy);
            mIconContentDescriptions.put(36,
                    R.string.accessibility_weather_night_partly_cloudy);
            mIconContentDescriptions.put(38,
                    R.string.accessibility_weather_night_mostly_cloudy);

            mIconContentDescriptions.put(25,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(26,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(29,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(19,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(20,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(43,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(44,
                    R.string.accessibility_weather_sleet);
            mIconContentDescriptions.put(22,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(23,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(24,
                    R.string.accessibility_weather_ice);
            mIconContentDescriptions.put(31,
                    R.string.accessibility_weather_ice);
        } else {
            // This table covers every code from 0 to 24, with no gaps.
            mIconContentDescriptions.put(0,
                    R.string.accessibility_weather_sunny);
            mIconContentDescriptions.put(1,
                    R.string.accessibility_weather_cloudy);
            mIconContentDescriptions.put(2,
                    R.string.accessibility_weather_sun_haze);
            mIconContentDescriptions.put(3,
                    R.string.accessibility_weather_showers);
            mIconContentDescriptions.put(4,
                    R.string.accessibility_weather_thunder);
            mIconContentDescriptions.put(5,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(6,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(7,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(8,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(9,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(10,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(11,
                    R.string.accessibility_weather_sun_partly_cloudy);
            mIconContentDescriptions.put(12,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(13,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(14,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(15,
                    R.string.accessibility_weather_fog);
            mIconContentDescriptions.put(16,
                    R.string.accessibility_weather_fog);
            mIconContentDescriptions.put(17,
                    R.string.accessibility_weather_rain);
            mIconContentDescriptions.put(18,
                    R.string.accessibility_weather_snow);
            mIconContentDescriptions.put(19,
                    R.string.accessibility_weather_windy);
            mIconContentDescriptions.put(20,
                    R.string.accessibility_weather_windy);
            mIconContentDescriptions.put(21,
                    R.string.accessibility_weather_windy);
            mIconContentDescriptions.put(22,
                    R.string.accessibility_weather_windy);
            mIconContentDescriptions.put(23,
                    R.string.accessibility_weather_fog);
            mIconContentDescriptions.put(24,
                    R.string.accessibility_weather_fog);
        }
    }

    /**
     * @param context The context
     * @return true if the weather server is sina
     *
     */
    public static boolean isServerSina(Context context) {
        // When an overlay is available, the region string resource is compared with the first
        // entry of the region array resource.
        if (AlarmUtil.isOverlayAvailable()) {
            Resources resources = context.getResources();
            return context.getString(R.string.region).equals(
                    resources.getStringArray(R.array.region)[0]);
        } else {
            // Without an overlay, the region from CustomizationSingleton decides the result
            // instead.
            return CustomizationSingleton.REGION_CN.equals(CustomizationSingleton.getInstance().getRegion(
                    context));
        }
    }

    /**
     * Stores the unit even when no reading is shown, so a later updateContentDescription uses it.
     */
    private void setTemperatureFormat(final boolean isCelsius) {

        mIsCelsius = isCelsius;
        if (mUpdateComplete) {
            // With mIsCelsius false and a stored 21, the label is formatted with 69.
            final int temp = mIsCelsius ? mCurrentTemp : c2f(mCurrentTemp);
            mCurrentTempView.setText(getResources().getString(
                    R.string.temperature, temp));
        }
    }

    /**
     * Sets current temperature and weather condition icon.
     *
     * @param info weather info to be displayed, in case of null the image will
     *            be removed and no temperature will be shown
     */
    public void setWeatherInfo(final WeatherInfoItem info) {

        // Clearing the flag first stops any later unit change from writing a stale temperature
        // back into the empty label.
        if (info == null) {
            mUpdateComplete = false;
            mCurrentTempView.setText("");
            mImageView.setImageDrawable(null);
        } else {
            // The flag and mCurrentTemp are both set before setTemperatureFormat, which needs both
            // to write the new label.
            mUpdateComplete = true;
            final int resourceId = getForecastImage(info.condition);
            mCurrentTemp = info.currentTemp;
            // An unmapped code gives 0, so the image is left unchanged and the previous icon stays
            // on screen.
            if (resourceId > 0) {
                mImageView.setImageResource(resourceId);
            }
            setTemperatureFormat(info.isCelsius);
            // The description is rebuilt only when accessibility is on at the moment the reading
            // arrives.
            if (Organizer.isAccessibilityEnabled()) {
                updateContentDescription(info);
            }
        }
    }

    /**
     * Updates the content description of the icon when talk back is on.
     * @param info WeatherInfoItem
     */
    public void updateContentDescription(WeatherInfoItem info) {
        // The temperature comes from mCurrentTemp and mIsCelsius, which setWeatherInfo has set.
        // Only info.condition is read from the argument, so a call made before any setWeatherInfo
        // speaks the default value 0.
        int temperatureInt;
        if (mIsCelsius) {
            temperatureInt = mCurrentTemp;
        } else {
            //Temperature in Fahrenheit
            temperatureInt = c2f(mCurrentTemp);
        }
        // Uses the displayed value, so the plural form is chosen after unit conversion. For
        // example, 1 or -1 picks the singular string, while 0 or 2 picks the plural.
        boolean singular = ((temperatureInt == 1) || (temperatureInt == -1));
        StringBuilder contentDescription = new StringBuilder();
        // Each of the four branches appends one formatted temperature followed by ", ", ready for
        // the condition text.
        if (mIsCelsius) {
            if (singular) {
                contentDescription.append(String.format(Locale.getDefault(),
                        getContext().getResources().getString(
                                R.string.accessibility_weather_current_celsius),
                                temperatureInt));
                contentDescription.append(", ");
            } else {
                contentDescription.append(String.format(Locale.getDefault(),
                        getContext().getResources().getString(
                                R.string.accessibility_weather_current_celsius_plural),
                                temperatureInt));
                contentDescription.append(", ");
            }
        } else {
            if (singular) {
                contentDescription.append(String.format(Locale.getDefault(),
                        getContext().getResources().getString(
                                R.string.accessibility_weather_current_fahrenheit),
                                temperatureInt));
                contentDescription.append(", ");
            } else {
                contentDescription.append(String.format(Locale.getDefault(),
                        getContext().getResources().getString(
                                R.string.accessibility_weather_current_fahrenheit_plural),
                                temperatureInt));
                contentDescription.append(", ");
            }
        }

        // The value -1 is WeatherInfoItem's default. In that case the description holds only the
        // temperature and its trailing separator.
        int code = info.condition;
        if (code != -1) {
            // Check if content description map is initialized
            // Do that if talkback is turned on after Organizer is already running
            if (mIconContentDescriptions == null) {
                initIconContentDescriptions(mIfServerIsSina);
            }
            // A code absent from the table for this server yields resource id 0 and adds nothing.
            if (mIconContentDescriptions.get(code) != 0) {
                String weatherIconString = getContext().getResources()
                        .getString(mIconContentDescriptions.get(code));
                contentDescription.append(weatherIconString);
            }
        }
        // Always replaces the previous description, even when no condition text was added.
        setContentDescription(contentDescription.toString());
    }

    /**
     * Maps weather condition codes to drawable resources.
     */
    public abstract static class WeatherIconMapper {
        /**
         * volatile makes a fully built instance visible to threads that read it outside the lock
         * in getInstance.
         */
        private static volatile WeatherIconMapper mInstance = null;
        /**
         * Filled only by the subclass constructors and never changed afterwards, so lookups need
         * no locking.
         */
        final SparseIntArray mIconMapper = new SparseIntArray();

        WeatherIconMapper() {
        }

        /**
         * Only the first call's isSina takes effect: once mInstance exists, later calls return it
         * whatever flag they pass.
         */
        public static WeatherIconMapper getInstance(boolean isSina) {
            // Double-checked locking.
            if (mInstance == null) {
                synchronized (WeatherIconMapper.class) {
                    if (mInstance == null) {
                        if (isSina) {
                            mInstance = new WeatherIconMapperSina();
                        } else {
                            mInstance = new WeatherIconMapperAccu();
                        }
                    }
                }
            }
            return mInstance;
        }

        /**
         * SparseIntArray.get returns 0 for a missing key, which callers read as "no icon".
         */
        int getIcon(final int code) {
            return mIconMapper.get(code);
        }
    }

    /**
     * Icon table for the numbering used when the Sina flag is false. Its keys match those of the
     * first branch of initIconContentDescriptions.
     */
    static class WeatherIconMapperAccu extends WeatherIconMapper {
        WeatherIconMapperAccu() {
            mIconMapper.put(1, R.drawable.sunny);

            mIconMapper.put(30, R.drawable.hot);

            mIconMapper.put(5, R.drawable.sun_haze);

            mIconMapper.put(2, R.drawable.sun_partly_cloudy);

            mIconMapper.put(3, R.drawable.sun_mostly_cloudy);

            mIconMapper.put(4, R.drawable.sun_partly_cloudy);

            mIconMapper.put(21, R.drawable.sun_partly_cloudy);

            mIconMapper.put(14, R.drawable.partly_sunny_with_showers);

            mIconMapper.put(6, R.drawable.sun_mostly_cloudy);

            mIconMapper.put(7, R.drawable.cloudy);

            mIconMapper.put(8, R.drawable.night_mostly_cloudy);

            mIconMapper.put(11, R.drawable.fog);

            mIconMapper.put(12, R.drawable.showers);

            mIconMapper.put(13, R.drawable.showers);

            mIconMapper.put(39, R.drawable.night_partly_cloudy_with_showers);

            mIconMapper.put(40, R.drawable.night_mostly_cloudy_with_showers);

            mIconMapper.put(18, R.drawable.rain);

            mIconMapper.put(15, R.drawable.thunder);

            mIconMapper.put(16, R.drawable.thunder);

            mIconMapper.put(17, R.drawable.thunder);

            mIconMapper.put(41, R.drawable.thunder);

            mIconMapper.put(42, R.drawable.thunder);

            mIconMapper.put(32, R.drawable.windy);

            mIconMapper.put(33, R.drawable.night);

            mIconMapper.put(37, R.drawable.night_haze);

            mIconMapper.put(34, R.drawable.night_partly_cloudy);

            mIconMapper.put(35, R.drawable.night_partly_cloudy);

            mIconMapper.put(36, R.drawable.night_partly_cloudy);

            mIconMapper.put(38, R.drawable.night_mostly_cloudy);

            mIconMapper.put(25, R.drawable.sleet);

            mIconMapper.put(26, R.drawable.snow);

            mIconMapper.put(29, R.drawable.sleet);

            mIconMapper.put(19, R.drawable.sleet);

            mIconMapper.put(20, R.drawable.sleet);

            mIconMapper.put(43, R.drawable.sleet);

            mIconMapper.put(44, R.drawable.sleet);

            mIconMapper.put(22, R.drawable.snow);

            mIconMapper.put(23, R.drawable.snow);

            mIconMapper.put(24, R.drawable.ice);

            mIconMapper.put(31, R.drawable.ice);
        }
    }

    /**
     * Icon table for the Sina numbering, covering codes 0 through 24, the same keys as the second
     * description branch.
     */
    static class WeatherIconMapperSina extends WeatherIconMapper {
        WeatherIconMapperSina() {
            mIconMapper.put(0, R.drawable.sunny);

            mIconMapper.put(1, R.drawable.cloudy);

            mIconMapper.put(2, R.drawable.sun_haze);

            mIconMapper.put(3, R.drawable.showers);

            mIconMapper.put(4, R.drawable.thunder);

            mIconMapper.put(5, R.drawable.snow);

            mIconMapper.put(6, R.drawable.rain);

            mIconMapper.put(7, R.drawable.rain);

            mIconMapper.put(8, R.drawable.rain);

            mIconMapper.put(9, R.drawable.rain);

            mIconMapper.put(10, R.drawable.rain);

            mIconMapper.put(11, R.drawable.flurries);

            mIconMapper.put(12, R.drawable.snow);

            mIconMapper.put(13, R.drawable.snow);

            mIconMapper.put(14, R.drawable.snow);

            mIconMapper.put(15, R.drawable.fog);

            mIconMapper.put(16, R.drawable.fog);

            mIconMapper.put(17, R.drawable.rain);

            mIconMapper.put(18, R.drawable.snow);

            mIconMapper.put(19, R.drawable.windy);

            mIconMapper.put(20, R.drawable.windy);

            mIconMapper.put(21, R.drawable.windy);

            mIconMapper.put(22, R.drawable.windy);

            mIconMapper.put(23, R.drawable.fog);

            mIconMapper.put(24, R.drawable.fog);
        }
    }
}
