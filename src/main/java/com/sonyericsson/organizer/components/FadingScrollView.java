package com.sonyericsson.organizer.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.sonyericsson.organizer.R;

/**
 * Simple fading scroll view.
 */
public class FadingScrollView extends ScrollView {
    private boolean mIsTablet;

    /**
     * Constructor with context.
     *
     * @param context The context.
     */
    public FadingScrollView(Context context) {
        super(context);

        initFading();
    }

    /**
     * Constructor with context and attribute set.
     *
     * @param context The context.
     * @param attrs The attribute set.
     */
    public FadingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFading();
    }

    /**
     * Constructor with context, attribute set and style.
     *
     * @param context The context.
     * @param attrs The attribute set.
     * @param defStyle The default style.
     */
    public FadingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFading();
    }

    private void initFading() {
        // The tablet flag is read once, at construction, and decides both edges.
        mIsTablet = getResources().getBoolean(R.bool.tablet_mode);

        setVerticalFadingEdgeEnabled(true);
        setHorizontalFadingEdgeEnabled(false);
    }

    /** {@inheritDoc} */
    @Override
    protected float getBottomFadingEdgeStrength() {
        // On phones the strengths are 0, so nothing fades even though vertical fading is enabled.
        return mIsTablet ? super.getBottomFadingEdgeStrength() : 0f;
    }

    /** {@inheritDoc} */
    @Override
    protected float getTopFadingEdgeStrength() {
        return mIsTablet ? super.getTopFadingEdgeStrength() : 0f;
    }
}
