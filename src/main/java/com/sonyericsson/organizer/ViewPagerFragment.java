package com.sonyericsson.organizer;

import android.support.v4.app.Fragment;

import com.sonyericsson.alarm.uidata.UiDataModel;

/**
 * Abstract {@code Fragment} class containing methods related to behaviour within {@code ViewPager}.
 */
public abstract class ViewPagerFragment extends Fragment {

    /**
     * The tab this fragment belongs to. Selection and scroll state are kept per tab in the shared
     * UiDataModel, not in the fragment.
     */
    private final UiDataModel.Tab mTab;
    private boolean mIsInActionMode;

    /**
     * Constructor for {@code ViewPagerFragment} class.
     * @param tab to which the fragment belongs.
     */
    public ViewPagerFragment(UiDataModel.Tab tab) {
        mTab = tab;
        mIsInActionMode = false;
    }

    /**
     * Method closes any associated popup menu.
     */
    protected void closePopupMenu() {

    }

    /**
     * Method returns info if fragment is on ActionMode or not.
     */
    public boolean isInActionMode() {
        return mIsInActionMode;
    }

    /**
     * Method return info if fragment tab is selected or not.
     */
    public final boolean isTabSelected() {
        // Compares by reference with the model's selected tab. The answer follows the shared
        // model, so it can change without this fragment being told.
        return UiDataModel.getUiDataModel().getSelectedTab() == mTab;
    }

    /**
     * Method called when fragment is selected.
     */
    protected void onPageSelected() {

    }

    /**
     * Method called when fragment is unselected.
     */
    protected void onPageUnselected() {

    }

    /**
     * Method selecting fragment tab.
     */
    public final void selectTab() {
        // Writes to the shared model. Other fragments see the change through their own
        // isTabSelected().
        UiDataModel.getUiDataModel().setSelectedTab(mTab);
    }

    /**
     * Method sets boolean flag telling is fragment is in action mode or not.
     * @param isInActionMode to set.
     */
    public void setIsInActionMode(boolean isInActionMode) {
        mIsInActionMode = isInActionMode;
    }

    /**
     * Method sets info if fragment tab is scrolled on top.
     * @param isScrolledToTop is boolean flag.
     */
    public final void setTabScrolledToTop(boolean isScrolledToTop) {
        UiDataModel.getUiDataModel().setTabScrolledToTop(mTab, isScrolledToTop);
    }
}
