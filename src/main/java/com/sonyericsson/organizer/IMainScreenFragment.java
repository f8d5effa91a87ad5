/*
 * Declares a callback that updates the options menu through a MenuInflater.
 */
package com.sonyericsson.organizer;

import android.view.Menu;
import android.view.MenuInflater;

public interface IMainScreenFragment {


    public void updateOptionsMenu(final Menu menu, final MenuInflater menuInflater);

}
