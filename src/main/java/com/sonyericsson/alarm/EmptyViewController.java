/*
 * Switches between a content view and an empty view inside a main view, keeping exactly one of the
 * two visible. setEmpty may be called whenever the data changes; the three views are given once
 * and never replaced.
 */
package com.sonyericsson.alarm;

import android.view.View;
import android.view.ViewGroup;

/**
 * Shows the content view, or the empty view in its place when there is nothing to show.
 */
public class EmptyViewController {

    private final ViewGroup mMainView;
    private final View mContentView;
    private final View mEmptyView;

    public EmptyViewController(ViewGroup mainView, View contentView, View emptyView) {
        mMainView = mainView;
        mContentView = contentView;
        mEmptyView = emptyView;
    }

    public void setEmpty(boolean isEmpty) {
        mEmptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        mContentView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        // GONE changes the space the views take up, so the parent is asked to lay out again.
        mMainView.requestLayout();
    }
}
