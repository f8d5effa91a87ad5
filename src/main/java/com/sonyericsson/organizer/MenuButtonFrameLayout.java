/*
 * Builds a frame holding a menu button and a search button, and sends their clicks to the fragment
 * currently shown by the hosting Organizer activity. Overflow clicks go to a fragment that
 * implements MenuPicker, and search clicks go to one that implements SearchMenuPicker. A fragment
 * without the needed interface causes a ClassCastException. The hosting activity is looked up from
 * the view's context on each click rather than stored.
 */
package com.sonyericsson.organizer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.sonyericsson.organizer.utils.Utils;

public class MenuButtonFrameLayout extends FrameLayout {

    private static final String TAG = MenuButtonFrameLayout.class.getSimpleName();

    public MenuButtonFrameLayout(Context context, AttributeSet attributeSet) {
        super(context);

        // The layout is inflated without a parent and then added as this frame's only child. Both
        // buttons share one listener, which chooses its action by view id.
        final View view = View.inflate(context, R.layout.menu_button, null);
        final ImageButton showMenu = (ImageButton)view.findViewById(R.id.menuButton);
        final ImageButton showSetSearchButton = (ImageButton)view.findViewById(R.id.searchButton);

        showMenu.setOnClickListener(mOnItemClickListener);
        showSetSearchButton.setOnClickListener(mOnItemClickListener);

        this.addView(view);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it to the buttons.
     */
    private final OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Organizer organizer = getOrganizer(view);
            // When no activity can be resolved, the click is ignored after a warning.
            if (organizer == null) {
                Log.w(TAG, "Unable to resolve belonging Activity");
                return;
            }

            final Fragment fragment = organizer.getCurrentFragment();

            switch (view.getId()) {
                case R.id.menuButton:
                    onOverflowItemClick(fragment, view);
                    break;
                case R.id.searchButton:
                    onSearchItemClick(fragment);
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }
    };

    private Organizer getOrganizer(View view) {
        return (Organizer) Utils.getActivity(view.getContext());
    }

    private void onOverflowItemClick(Fragment fragment, View view) {
        // A null fragment also fails this check, so it throws too.
        if (fragment instanceof MenuPicker) {
            ((MenuPicker) fragment).openOptionsMenu(view);
        } else {
            throw new ClassCastException(
                    "Class must implement: " + MenuPicker.class.getSimpleName());
        }
    }

    private void onSearchItemClick(Fragment fragment) {
        // SearchMenuPicker extends MenuPicker, so a fragment that passes this check also accepts
        // overflow clicks.
        if (fragment instanceof SearchMenuPicker) {
            ((SearchMenuPicker) fragment).onSearchItemClicked();
        } else {
            throw new ClassCastException(
                    "Class must implement: " + SearchMenuPicker.class.getSimpleName());
        }
    }

    /**
     * SearchMenuPicker handles the click of the search icon button.
     */
    public interface SearchMenuPicker extends MenuPicker {
        /**
         * Gets called when the search icon is clicked.
         */
        void onSearchItemClicked();
    }

    /**
     * MenuPicker handles the click of the overflow menu icon button.
     */
    public interface MenuPicker {
        /**
         * Gets called when the overflow menu icon is clicked.
         *
         * @param anchorView The view anchor for the menu to show at.
         */
        void openOptionsMenu(View anchorView);
    }

}
