/*
 * Full-screen activity that shows the desk_clock layout and keeps the display awake while it is in
 * front.
 */
package com.sonyericsson.organizer.icsdeskclock;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.sonyericsson.organizer.R;

/**
 * The desk clock: the current time, large, on a full screen that stays on.
 */
public class ICSDeskClock extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are added before setContentView. Keep-screen-on holds only while this window
        // is visible, and fullscreen hides the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.desk_clock);
    }
}
