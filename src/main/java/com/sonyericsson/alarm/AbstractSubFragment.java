/*
 * Base for screens that use the action bar as their title bar. On attach it finds a
 * LifecycleListener, and setupActionBar clears the given menu, then shows the up arrow and the
 * title that each subclass supplies.
 */
package com.sonyericsson.alarm;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/**
 * A screen shown over a tab or in its own activity, with the action bar as its title bar.
 */
public abstract class AbstractSubFragment extends Fragment {

    /** Told when the sub screen has made its view. */
    public interface LifecycleListener {
        void onPostCreateView(AbstractSubFragment fragment);
    }

    protected LifecycleListener mLifecycleListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The parent fragment is checked first, so it wins over the hosting activity when both
        // implement the listener; if neither does, the field stays null.
        if (getParentFragment() instanceof LifecycleListener) {
            mLifecycleListener = (LifecycleListener) getParentFragment();
        } else if (context instanceof LifecycleListener) {
            mLifecycleListener = (LifecycleListener) context;
        }
    }

    /** @return the string resource of the action bar's title. */
    protected abstract int getActionBarTitle();

    public void setupActionBar(Menu menu) {
        if (menu != null) {
            menu.clear();
        }
        // The host activity must be an AppCompatActivity, because the cast throws otherwise.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getActionBarTitle());
        }
    }
}
