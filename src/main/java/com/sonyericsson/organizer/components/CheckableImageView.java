package com.sonyericsson.organizer.components;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.sonyericsson.alarm.Alarm;
import com.sonyericsson.alarm.Alarms;
import com.sonyericsson.organizer.R;

/**
 * Simple image button that acts as a checkbox for use in the alarm list.
 * This class also operates as a listener for checked changes.
 */
public class CheckableImageView extends AppCompatImageButton implements Checkable {

    private boolean mChecked;
    /**
     * True while the listener is being notified. It blocks nested notifications.
     */
    private boolean mBroadcasting;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    private final OnClickListener mOnClickListener = new OnClickListener() {
        public void onClick(View view) {
            CheckableImageView.this.toggle();
        }
    };

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CharSequence getContentDescription() {
        // The description ignores any set value and always reflects the checked state.
        return getResources().getString(isChecked() ? R.string.accessibility_alarm_on : R.string.accessibility_alarm_off);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing and fires no callback.
        if (mChecked != checked) {
            mChecked = checked;

            refreshDrawableState();

            // Avoid infinite recursions if setChecked() is called from a listener
            if (mBroadcasting) {
                return;
            }

            mBroadcasting = true;
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
            mBroadcasting = false;
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    /**
     * The implementer of this interface can register with a CheckableImageView to get notified
     * whenever a checkbox is toggled.
     */
    public interface OnCheckedChangeListener {
        /**
         * Notifies the implementer of toggles to a checkbox.
         * @param buttonView the button toggled.
         * @param checked the new state for the checkbox, {@code true} if the button is checked or
         *        {@code false} otherwise.
         */
        void onCheckedChanged(CheckableImageView buttonView, boolean checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
        // Clicks toggle the view only after this is called. This holds even when the listener
        // passed is null.
        setOnClickListener(mOnClickListener);
    }

    /**
     * Sets the right drawable, tint and background on the alarm button depending on its state.
     * The actual drawable resource depends on the set AlertType for this alarm.
     * Also sets the view to be checked depending on the state of the alarm.
     */
    public void setImageTintAndBackground(Alarm alarm) {
        int backgroundResource;
        int tintResource;
        // A snoozed alarm counts as on.
        boolean isEnabled = Alarms.isAlarmEnabledOrSnoozed(getContext(), alarm);
        if (isEnabled) {
            backgroundResource = R.drawable.alarm_on_round_background;
            tintResource = R.color.alarm_on_tint;
        } else {
            backgroundResource = R.drawable.alarm_off_round_background;
            tintResource = R.color.alarm_off_tint;
        }
        int imageResource;
        switch (alarm.alertType) {
            case VIBRATE_ONLY:
                imageResource = R.drawable.ic_vibration_only_24px;
                break;
            case SOUND_ONLY:
                imageResource = R.drawable.ic_sound_only_24px;
                break;
            // Every other alert type gets the sound-and-vibration icon.
            default:
                imageResource = R.drawable.ic_sound_vibration_24px;
                break;
        }
        setImageTintAndBackgroundColor(imageResource, backgroundResource, tintResource);
        // Runs last. If the state changes, the listener fires during binding as well as on user
        // clicks.
        setChecked(isEnabled);
    }

    /**
     * Specifies the drawable images and the tint for the alarm item button and background.
     * @param drawableId the resource id for the drawable to be set to the {@link CheckableImageView}.
     * @param backgroundId the resource id for the drawable to be set to the background.
     * @param tint the resource id of the color state list applied as image tint.
     */
    public void setImageTintAndBackgroundColor(@DrawableRes int drawableId,
                                                @DrawableRes int backgroundId,
                                                @ColorRes int tint) {
        setImageDrawable(getResources().getDrawable(drawableId));
        setBackground(getResources().getDrawable(backgroundId));
        setImageTintList(getResources().getColorStateList(tint));
    }
}
