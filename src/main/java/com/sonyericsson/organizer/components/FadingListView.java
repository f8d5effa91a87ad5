package com.sonyericsson.organizer.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sonyericsson.organizer.R;

/**
 * Simple fading list view.
 */
public class FadingListView extends ListView {
    private boolean mIsTablet;
    private boolean mFadeTop;

    /**
     * Constructor with context.
     *
     * @param context The context.
     */
    public FadingListView(Context context) {
        super(context);

        // Without attributes there is no XML flag, so on phones this list never fades its top
        // edge.
        mFadeTop = false;
        initFading();
    }

    /**
     * Constructor with context and attribute set.
     *
     * @param context The context.
     * @param attrs The attribute set.
     */
    public FadingListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setAttributes(attrs);
        initFading();
    }

    /**
     * Constructor with context, attribute set and style.
     *
     * @param context The context.
     * @param attrs The attribute set.
     * @param defStyle The default style.
     */
    public FadingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setAttributes(attrs);
        initFading();
    }

    private void initFading() {
        mIsTablet = getResources().getBoolean(R.bool.tablet_mode);

        // Vertical fading must be enabled for the strength overrides below to have any effect.
        setVerticalFadingEdgeEnabled(true);
        setHorizontalFadingEdgeEnabled(false);
    }

    /**
     * Reads the top-fade flag from XML. It defaults to false when the attribute is absent.
     */
    private void setAttributes(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                R.styleable.FadingListView, 0, 0);

        try {
            mFadeTop = a.getBoolean(R.styleable.FadingListView_fadeTop, false);
        } finally {
            // Recycled in finally so the TypedArray is returned even if reading it throws.
            a.recycle();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected float getBottomFadingEdgeStrength() {
        // On phones the bottom edge never fades. Tablets keep ListView's default strength.
        return mIsTablet ? super.getBottomFadingEdgeStrength() : 0f;
    }

    /** {@inheritDoc} */
    @Override
    protected float getTopFadingEdgeStrength() {
        // The top edge always fades on tablets. On phones it fades only when the XML flag is set.
        return (mIsTablet || mFadeTop) ? super.getTopFadingEdgeStrength() : 0f;
    }
}
