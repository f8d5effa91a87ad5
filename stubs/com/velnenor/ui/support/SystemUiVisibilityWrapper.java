/*
 * Small working replacement of the vendor's UI-support helper (outside code): collects system UI
 * visibility flags and sets them on the view.
 */
package com.velnenor.ui.support;

import android.view.View;

public class SystemUiVisibilityWrapper {

    private final View mView;
    private int mFlags;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view.getSystemUiVisibility();
    }

    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean on) {
        mFlags = on ? mFlags | flag : mFlags & ~flag;
        return this;
    }

    public void apply() {
        mView.setSystemUiVisibility(mFlags);
    }
}
