/*
 * Stand-in for the device vendor's flip-cover API (outside code, a device): only the member the app
 * implements.
 */
package com.velnenor.coversupport;

public interface OnCoverModeChangedListener {
    void onCoverModeChanged(boolean coverModeActive);
}
