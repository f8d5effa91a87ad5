/*
 * Draws a world map that highlights the time zone of a selected city and, more faintly, the zone
 * of a home city, with the selected city's name and its hour difference from home placed over the
 * map. showTimeZone stores both cities and picks each zone's drawables through highlightZone,
 * using the hour-offset text from calculateOriginTimezone. It then fills the labels and calls
 * setTextLabelMargins, which places them with calculateOffset using the positions initControl
 * loaded into mapOffsets. Those positions depend on the measured width, so onMeasure repeats
 * showTimeZone whenever a selected city is set. The two cities survive view recreation through
 * SavedState.
 */
package com.sonyericsson.organizer.worldclock;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

import java.util.HashMap;

/**
 * A view with a zone world map.
 */
public class WorldClockZoneView extends LinearLayout {
    /**
     * Tolerance for comparing hour offsets computed in floating point, so a value such as
     * 0.9999999999 still counts as exactly one hour in createOffsetString.
     */
    private static final double EPSILON = 0.0000001;
    private static final int MARGIN_BETWEEN_CITY_AND_TIMEZONE_IN_DP = -2;
    private static final String PLUS_CHAR = "+";
    private static final String UTC_MINUS_9 = "-9.0";
    private static final String UTC_MINUS_8 = "-8.0";
    private static final String UTC_MINUS_7 = "-7.0";
    private static final String UTC_MINUS_6 = "-6.0";
    private static final String UTC_MINUS_5 = "-5.0";
    private static final String UTC_MINUS_4 = "-4.0";
    private static final String UTC_MINUS_3_5 = "-3.5";
    private static final String UTC_MINUS_3 = "-3.0";
    private static final String UTC_PLUS_0 = "0.0";
    private static final String UTC_PLUS_1 = "1.0";
    private static final String UTC_PLUS_2 = "2.0";
    private static final String UTC_PLUS_3 = "3.0";
    private static final String UTC_PLUS_3_5 = "3.5";
    private static final String UTC_PLUS_4 = "4.0";
    private static final String UTC_PLUS_4_5 = "4.5";
    private static final String UTC_PLUS_5 = "5.0";
    private static final String UTC_PLUS_5_5 = "5.5";
    private static final String UTC_PLUS_5_75 = "5.75";
    private static final String UTC_PLUS_6 = "6.0";
    private static final String UTC_PLUS_6_5 = "6.5";
    private static final String UTC_PLUS_7 = "7.0";
    private static final String UTC_PLUS_8 = "8.0";
    private static final String UTC_PLUS_8_5 = "8.5";
    private static final String UTC_PLUS_9 = "9.0";
    private static final String UTC_PLUS_9_5 = "9.5";
    private static final String UTC_PLUS_10 = "10.0";
    private static final String UTC_PLUS_11 = "11.0";
    private static final String UTC_PLUS_12 = "12.0";
    /**
     * Opacity of the home zone overlay, so the home zone reads as fainter than the fully opaque
     * selected zone.
     */
    private static final float HOME_TIMEZONE_ALPHA = 0.3f;

    /**
     * Maps hour-offset text in Double.toString form (for example "5.5") to a horizontal position
     * in thousandths of the view width; it is filled once in initControl from two parallel
     * resource arrays.
     */
    private HashMap<String, Integer> mapOffsets;
    private TextView mCityName;
    private TextView mCityUTC;
    private ImageView mHomeTimezone;
    private ImageView mSelectedTimezone;
    private ImageView mTimezoneLine;
    /**
     * The city whose zone, line and labels are shown; showTimeZone and calculateOffset dereference
     * it, so it must be set before either runs.
     */
    private City mSelectedCity;
    /**
     * May be null, in which case only the selected zone is drawn and the offset label is hidden.
     */
    private City mHomeCity;

    /**
     * Class constructor initializing defaults.
     *
     * @param context
     *            Application context.
     */
    public WorldClockZoneView(Context context) {
        // Each constructor inflates the child layout immediately, so the child views and
        // mapOffsets exist before any other method runs.
        super(context);
        initControl(context);
    }

    /**
     * Class constructor initializing defaults
     *
     * @param context
     *            Application context.
     * @param attrs
     *            Attribute set for this view retrieved from the xml layout
     *            file.
     */
    public WorldClockZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl(context);
    }

    /**
     * Class constructor initializing defaults
     *
     * @param context
     *            Application context.
     * @param attrs
     *            Attribute set for this view retrieved from the xml layout file.
     * @param defStyle
     *            Default style.
     */
    public WorldClockZoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl(context);
    }

    /**
     * Returns the start margin in pixels for the given label, derived from the selected city's
     * zone whatever label is passed. Example: a map position of 500 in a view measured 1080 wide
     * gives 540; for a zone east of UTC with a 200-wide label this becomes 340, so the label ends
     * at the zone. In RTL it is mirrored to 1080 - (340 + 200) = 540.
     */
    private int calculateOffset(TextView textS) {
        final String sourceTimeZone = calculateOriginTimezone(mSelectedCity);
        int index;
        // A key missing from the map makes get return null, and unboxing that null into an int
        // throws; the catch retries with the whole-hour key, so "-3.5" would fall back to "-3.0".
        try {
            index = mapOffsets.get(sourceTimeZone);
        } catch (Exception e) {
            final String stringWithoutDots = sourceTimeZone.substring(0, sourceTimeZone.indexOf("."));
            index = mapOffsets.get(stringWithoutDots + ".0");
        }
        // Map values are thousandths of the width, so the product is divided by 1000; multiplying
        // first keeps integer precision.
        int offset = (index * getMeasuredWidth()) / 1000;
        // Zones east of UTC shift left by the label's width so the text ends at the zone instead
        // of starting there; "0.0" is not greater than zero and keeps its start position.
        if (Double.parseDouble(sourceTimeZone) > 0) {
            offset -= textS.getMeasuredWidth();
        }
        // Margins are applied as start margins, which count from the right in RTL, so the
        // left-based position is mirrored across the view width.
        if (isRtl(textS)) {
            offset = getMeasuredWidth() - (offset + textS.getMeasuredWidth());
        }
        return offset;
    }

    /**
     * Converts the city's rawOffset from milliseconds to hours (3.6E06 per hour) and takes one
     * hour off when mIsDaylightSaving is set. Example: 19800000 gives "5.5", -10800000 gives
     * "-3.0". The text form must match the keys in mapOffsets and the cases in highlightZone
     * exactly.
     */
    private String calculateOriginTimezone(City city) {
        final double rawOffset = city.rawOffset / 3.6E06;
        return Double.toString(city.mIsDaylightSaving ? rawOffset - 1 : rawOffset);
    }

    /**
     * Builds the label showing how far the selected city is from home. The difference uses
     * rawOffset directly, without the daylight adjustment that calculateOriginTimezone applies.
     */
    private String createOffsetString(City homeCity, City selectedCity) {
        double offset = selectedCity.rawOffset - homeCity.rawOffset;
        StringBuffer timeInLocation = new StringBuffer();

        // Only positive offsets get an explicit plus; negative numbers carry their own sign from
        // formatting, and zero gets none.
        if (offset > 0) {
            timeInLocation.append(PLUS_CHAR);
        }
        double offsetInHours = offset / 3.6E06;
        // Exactly one hour either way uses the singular string, which takes no number. Its sign
        // therefore has to be added by hand: the plus comes from above, and for minus one a "-" is
        // inserted at the front.
        if (Math.abs(offsetInHours - 1) < EPSILON || Math.abs(offsetInHours + 1) < EPSILON) {
            timeInLocation.append(getResources().getString(R.string.hour));
            if (Math.abs(offsetInHours + 1) < EPSILON) {
                timeInLocation.insert(0, "-");
            }
        } else if (Math.abs(offsetInHours - (int) offsetInHours) < EPSILON) {
            timeInLocation.append(getResources().getString(R.string.hours, (int) offsetInHours));
        } else {
            timeInLocation.append(getResources().getString(R.string.hours, offsetInHours));
        }

        return timeInLocation.toString();
    }

    /**
     * Shows the zone overlay for one city. The home city uses the translucent home image; the
     * selected city uses its own image plus the separate line image. The offset text is first
     * turned into an index and then into drawables.
     */
    private void highlightZone(City city, boolean isHomeCity) {
        ImageView timezoneImage;

        if (isHomeCity) {
            timezoneImage = mHomeTimezone;
        } else {
            timezoneImage = mSelectedTimezone;
        }
        timezoneImage.setVisibility(VISIBLE);
        if (!isHomeCity) {
            mTimezoneLine.setVisibility(VISIBLE);
        }
        final String originTimezone = calculateOriginTimezone(city);
        int input = -1;
        // Matching is on exact text, so only the offsets listed here are drawn; any other value,
        // such as "-10.0" or "13.0", leaves input at -1.
        switch (originTimezone) {
            case "-3.0":
                input = 0;
                break;
            case "-3.5":
                input = 1;
                break;
            case "-4.0":
                input = 2;
                break;
            case "-5.0":
                input = 3;
                break;
            case "-6.0":
                input = 4;
                break;
            case "-7.0":
                input = 5;
                break;
            case "-8.0":
                input = 6;
                break;
            case "-9.0":
                input = 7;
                break;
            case "0.0":
                input = 8;
                break;
            case "1.0":
                input = 9;
                break;
            case "2.0":
                input = 10;
                break;
            case "3.0":
                input = 11;
                break;
            case "3.5":
                input = 12;
                break;
            case "4.0":
                input = 13;
                break;
            case "4.5":
                input = 14;
                break;
            case "5.0":
                input = 15;
                break;
            case "5.5":
                input = 16;
                break;
            case "5.75":
                input = 17;
                break;
            case "6.0":
                input = 18;
                break;
            case "6.5":
                input = 19;
                break;
            case "7.0":
                input = 20;
                break;
            case "8.0":
                input = 21;
                break;
            case "8.5":
                input = 22;
                break;
            case "9.0":
                input = 23;
                break;
            case "9.5":
                input = 24;
                break;
            case "10.0":
                input = 25;
                break;
            case "11.0":
                input = 26;
                break;
            case "12.0":
                input = 27;
                break;
            default:
                break;
        }
        // Every mapped index sets the zone drawable and, for the selected city only, the matching
        // line drawable. This keeps the home zone from replacing the selected city's line.
        switch (input) {
            case 0:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_3);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_3_line);
                }
                break;
            case 1:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_3_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_3_5_line);
                }
                break;
            case 2:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_4);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_4_line);
                }
                break;
            case 3:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_5_line);
                }
                break;
            case 4:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_6);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_6_line);
                }
                break;
            case 5:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_7);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_7_line);
                }
                break;
            case 6:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_8);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_8_line);
                }
                break;
            case 7:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_9);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_minus_9_line);
                }
                break;
            case 8:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_0);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_0_line);
                }
                break;
            case 9:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_1);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_1_line);
                }
                break;
            case 10:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_2);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_2_line);
                }
                break;
            case 11:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_3);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_3_line);
                }
                break;
            case 12:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_3_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_3_5_line);
                }
                break;
            case 13:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_4);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_4_line);
                }
                break;
            case 14:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_4_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_4_5_line);
                }
                break;
            case 15:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5_line);
                }
                break;
            case 16:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5_5_line);
                }
                break;
            case 17:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5_75);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_5_75_line);
                }
                break;
            case 18:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_6);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_6_line);
                }
                break;
            case 19:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_6_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_6_5_line);
                }
                break;
            case 20:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_7);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_7_line);
                }
                break;
            case 21:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_8);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_8_line);
                }
                break;
            case 22:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_8_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_8_5_line);
                }
                break;
            case 23:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_9);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_9_line);
                }
                break;
            case 24:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_9_5);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_9_5_line);
                }
                break;
            case 25:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_10);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_10_line);
                }
                break;
            case 26:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_11);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_11_line);
                }
                break;
            case 27:
                timezoneImage.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_12);
                if (!isHomeCity) {
                    mTimezoneLine.setImageResource(R.drawable.ic_map_timezones_2017_v4_utc_plus_12_line);
                }
                break;
            // An offset with no drawable hides the overlay, and for the selected city its line,
            // instead of leaving the previous city's image visible.
            default:
                timezoneImage.setVisibility(INVISIBLE);
                if (!isHomeCity) {
                    mTimezoneLine.setVisibility(INVISIBLE);
                }
                break;
        }
    }

    /**
     * Inflates the map layout into this view and looks up its children, so the layout must contain
     * these ids. The home and selected overlays share one tint colour and differ only by alpha.
     */
    private void initControl(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.worldclock_map, this);
        setOrientation(VERTICAL);
        mCityName = (TextView) findViewById(R.id.city_name);
        mCityUTC = (TextView) findViewById(R.id.city_utc);
        mHomeTimezone = (ImageView) findViewById(R.id.home_city);
        mHomeTimezone.setColorFilter(getContext().getResources().getColor(
                R.color.worldclock_selected_city_color));
        mHomeTimezone.setAlpha(HOME_TIMEZONE_ALPHA);
        mSelectedTimezone = (ImageView) findViewById(R.id.selected_city);
        mSelectedTimezone.setColorFilter(getContext().getResources().getColor(
                R.color.worldclock_selected_city_color));
        mTimezoneLine = (ImageView) findViewById(R.id.selected_city_line);
        mapOffsets = new HashMap<String, Integer>();
        final String[] timeZones = getResources().getStringArray(R.array.worldclock_timezones);
        final int[] timeZonesOffsets = getResources().getIntArray(R.array.worldclock_timezone_offsets);
        // The arrays are paired by index, and only up to the shorter length, so extra entries in
        // either array are ignored; a repeated zone key keeps the later value.
        for (int i = 0; i < Math.min(timeZones.length, timeZonesOffsets.length); i++) {
            mapOffsets.put(timeZones[i], timeZonesOffsets[i]);
        }
    }

    /**
     * Checks whether the current layout is RTL or not.
     *
     * @param view view
     * @return True if the current layout is RTL; false otherwise
     */
    private boolean isRtl(View view) {
        int direction = ViewCompat.getLayoutDirection(view);
        return direction == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Positions are scaled by getMeasuredWidth, so the labels are placed again after each measure.
     * This is also the only step that redraws the cities after onRestoreInstanceState, which just
     * restores the fields.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mSelectedCity != null) {
            showTimeZone(mHomeCity, mSelectedCity);
        }
    }

    /**
     * The state must be the SavedState produced by onSaveInstanceState, since it is cast without a
     * check.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mHomeCity = savedState.homeCity;
        mSelectedCity = savedState.selectedCity;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is wrapped so the standard view state is kept along with the two
        // cities; City must be Parcelable for writeToParcel.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.homeCity = mHomeCity;
        savedState.selectedCity = mSelectedCity;
        return savedState;
    }

    /**
     * Sets the margins of the TextViews which show the name of the city and the timezone
     * of the selected time,based on the time difference with the home location
     */
    public void setTextLabelMargins() {
        if (calculateOriginTimezone(mSelectedCity) != null) {
            LinearLayout.LayoutParams selectedCityParams = new LinearLayout.LayoutParams(
                    -2, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams selectedTimezoneParams = new LinearLayout.LayoutParams(
                    -2, ViewGroup.LayoutParams.WRAP_CONTENT);
            selectedCityParams.setMarginStart(calculateOffset(mCityName));
            selectedTimezoneParams.setMarginStart(calculateOffset(mCityUTC));
            // A negative top margin of 2dp pulls the offset label up toward the city name above
            // it.
            selectedTimezoneParams.setMargins(
                    0, (int) (TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, -2, getResources().getDisplayMetrics())),
                    0, 0);
            mCityName.setLayoutParams(selectedCityParams);
            mCityUTC.setLayoutParams(selectedTimezoneParams);
        }
    }

    /**
     * @param homeCity home city
     * @param selectedCity selected city
     */
    public void showTimeZone(City homeCity, City selectedCity) {
        mHomeCity = homeCity;
        mSelectedCity = selectedCity;
        highlightZone(selectedCity, false);
        int visibility = View.INVISIBLE;
        if (homeCity != null) {
            mCityUTC.setText(createOffsetString(homeCity, selectedCity));
            highlightZone(homeCity, true);
            if (!calculateOriginTimezone(mHomeCity).equals(calculateOriginTimezone(mSelectedCity))) {
                visibility = View.VISIBLE;
            }
        }
        mCityUTC.setVisibility(visibility);
        mCityName.setText(selectedCity.name.toUpperCase());
        setTextLabelMargins();
    }

    /**
     * Carries the home and selected cities through the framework's view state saving. The parcel
     * constructor reads homeCity then selectedCity, so it must keep the same order as
     * writeToParcel.
     */
    static class SavedState extends BaseSavedState {
        City homeCity;
        City selectedCity;

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(homeCity, flags);
            out.writeParcelable(selectedCity, flags);
        }

        private SavedState(Parcel in) {
            super(in);
            homeCity = in.readParcelable(City.class.getClassLoader());
            selectedCity = in.readParcelable(City.class.getClassLoader());
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The framework uses this creator to rebuild the state from a parcel, which is why it must
         * be public, static and named CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
