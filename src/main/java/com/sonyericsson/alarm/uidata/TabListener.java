/*
 * Callback for a change of the selected tab, given the old tab and the new one.
 */
package com.sonyericsson.alarm.uidata;

/**
 * Told when the selected tab of the main screen changes.
 */
public interface TabListener {
    void selectedTabChanged(UiDataModel.Tab oldSelectedTab, UiDataModel.Tab newSelectedTab);
}
