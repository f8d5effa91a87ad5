/*
 * Holds the timer sound choice as a string and shows it as the preference summary; the choice
 * itself is made in TimerSoundPreferenceDialogFragment, which reads the default, silent and
 * ringtone-type settings through the getters and returns the result via onDialogClosed. The stored
 * value has three forms: the app's bundled default sound uri, an empty string for silent, or a
 * system ringtone uri. getSummary maps each form to a title, and a positive dialog result that the
 * change listener accepts is persisted and triggers a refresh.
 */
package com.sonyericsson.organizer.timer.preference;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.sonyericsson.organizer.R;

/**
 * Custom preference for choosing timer sounds.
 */
public class TimerSoundPreference extends DialogPreference {

    private final String mDefaultSoundTitle;

    private final Uri mDefaultSoundUri;

    private int mRingtoneType;

    private boolean mShowSilent;
    private String mSilentSoundTitle;
    private String mValue;

    /**
     * Assigned first in the constructor because uriFromRaw reads the package name from it.
     */
    private Context mContext;

    public TimerSoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDefaultSoundTitle = context.getResources().getString(R.string.timer_ringtone_default);
        mDefaultSoundUri = uriFromRaw(R.raw.surface_alarm);
        mSilentSoundTitle = context.getResources().getString(R.string.timer_ringtone_silent);

        // Reads android:ringtoneType and android:showSilent from the XML declaration; missing
        // attributes fall back to TYPE_RINGTONE and true.
        TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.TimerSoundPreference, 0, 0);

        mRingtoneType = sa.getInt(R.styleable.TimerSoundPreference_android_ringtoneType,
                RingtoneManager.TYPE_RINGTONE);
        mShowSilent = sa.getBoolean(R.styleable.TimerSoundPreference_android_showSilent, true);
        // The TypedArray has to be recycled once both values have been read.
        sa.recycle();
    }

    private Uri uriFromRaw(int resId) {
        // Builds an android.resource uri from the package name and the resource id, which
        // RingtoneManager can resolve like any other ringtone.
        final Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mContext.getPackageName()
                + "/" + resId);

        return uri;
    }

    public String getDefaultSoundTitle() {
        return mDefaultSoundTitle;
    }

    public Uri getDefaultSoundUri() {
        return mDefaultSoundUri;
    }

    public int getRingtoneType() {
        return mRingtoneType;
    }

    public String getRingtoneValue() {
        return mValue;
    }

    /**
     * Returns the title that represents the 'silent' ringtone choice.
     *
     * @return the title.
     */
    public String getSilentSoundTitle() {
        return mSilentSoundTitle;
    }

    @Override
    public CharSequence getSummary() {
        // Picks the title by value: no value yet selects the default sound, the default uri shows
        // the default title, an empty string shows the silent title, and anything else uses the
        // ringtone's own title.
        String summary = null;
        if (mValue != null) {
            Uri uri = Uri.parse(mValue);
            // An empty value never equals the default uri, so the silent case is still caught by
            // the next branch.
            if (mDefaultSoundUri.equals(uri)) {
                summary = mDefaultSoundTitle;
            } else if (mValue.isEmpty()) {
                summary = mSilentSoundTitle;
            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(mContext, uri);
                if (ringtone != null) {
                    summary = ringtone.getTitle(mContext);
                }
            }
        } else {
            // Sets the value lazily so that later calls and the dialog's checked item both see the
            // default.
            mValue = mDefaultSoundUri.toString();
            summary = mDefaultSoundTitle;
        }

        // If the ringtone can't be resolved, the summary from the XML is used instead.
        return summary == null ? super.getSummary() : summary;
    }

    public boolean isShowSilent() {
        return mShowSilent;
    }

    /**
     * Called by {@link TimerSoundPreferenceDialogFragment#onDialogClosed(boolean)} to propagate the changes.
     *
     * @param positiveResult
     *            Whether the positive button was clicked (true), or the negative button was clicked or the dialog
     *            canceled (false).
     * @param dialogValue
     *            The value selected by user.
     */
    public void onDialogClosed(boolean positiveResult, String dialogValue) {
        // Cancel, negative, or a dialog in which nothing was picked leaves the stored value
        // unchanged.
        if (positiveResult && dialogValue != null) {
            mValue = dialogValue;
            // The change listener can reject the value; in that case mValue still holds it but
            // nothing is persisted.
            if (callChangeListener(mValue)) {
                persistString(mValue);
                notifyChanged();
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The defaultValue argument is ignored; without restoring, the bundled default sound is
        // used.
        mValue = restorePersistedValue ? getPersistedString("") : mDefaultSoundUri.toString();
    }
}
