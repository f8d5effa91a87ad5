/*
 * Declares one deprecated callback for toolbar visibility changes.
 */
package com.sonyericsson.organizer;

public interface OnToolbarListener {
    @Deprecated
    void onToolbarVisibilityChange(boolean visible);
}
