/*
 * Stand-in for the device vendor's flip-cover API (outside code, a device). This device has no
 * cover, so the cover is never closed and the window has no cover padding.
 */
package com.velnenor.coversupport;

import android.app.Activity;

public class CoverModeHandler {

    /** Window geometry of the cover; without a cover the app content has no padding. */
    public static class WindowInfo {
        public int appPadding;
    }

    private final WindowInfo mWindowInfo = new WindowInfo();

    public CoverModeHandler(Activity activity, OnCoverModeChangedListener listener,
            boolean useCoverWindow) {
    }

    public void setBackground(int background) {
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean isCoverModeActive() {
        return false;
    }

    public WindowInfo getWindowInfo() {
        return mWindowInfo;
    }
}
