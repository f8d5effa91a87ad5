/*
 * Builds a consent screen from the items, description and title passed in the intent: one checkbox
 * per item, checked according to the "world_clock" preferences, plus a remember box.
 * getPermissionAcceptanceIntent builds the intent that starts it, and onCreate reads exactly those
 * extras. Pressing OK writes each box's state under its item's prefKey and the remember box under
 * KEY_REMEMBER_SELECTION, then closes the screen. Leaving the screen any other way stores nothing.
 */
package com.sonyericsson.organizer.permission;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.organizer.R;

/**
 * The data-usage consent screen: a box for each item, and "remember my selection". OK stores
 * each choice, and the remembered state, in the "world_clock" preferences.
 */
public class PermissionAcceptanceActivity extends AppCompatActivity {

    private static final String EXTRA_ITEMS = "items";
    private static final String EXTRA_DESCRIPTION = "description";
    private static final String EXTRA_TITLE = "title";
    private static final String PREFERENCES = "world_clock";
    private static final String KEY_REMEMBER_SELECTION = "preference_RememberSelection";

    public static Intent getPermissionAcceptanceIntent(Context context, PermissionItem[] items,
            String description, String title) {
        return new Intent(context, PermissionAcceptanceActivity.class)
                .putExtra(EXTRA_ITEMS, items)
                .putExtra(EXTRA_DESCRIPTION, description)
                .putExtra(EXTRA_TITLE, title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_acceptance);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.permission_description))
                .setText(intent.getStringExtra(EXTRA_DESCRIPTION));
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // The items come back as a Parcelable array, so each one is cast to PermissionItem. The
        // extra must be present, because the loop below iterates over the array.
        final Parcelable[] items = intent.getParcelableArrayExtra(EXTRA_ITEMS);
        final LinearLayout list = (LinearLayout) findViewById(R.id.permission_items);
        for (Parcelable parcelable : items) {
            PermissionItem item = (PermissionItem) parcelable;
            CheckBox box = new CheckBox(this);
            box.setText(item.label);
            // An item whose choice was never stored starts checked.
            box.setChecked(prefs.getBoolean(item.prefKey, true));
            list.addView(box);
        }
        final CheckBox remember = (CheckBox) findViewById(R.id.permission_remember);
        findViewById(R.id.permission_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                // The i-th child of the list is taken as the box of the i-th item, so the list
                // must hold only the boxes added above, in item order.
                for (int i = 0; i < items.length; i++) {
                    editor.putBoolean(((PermissionItem) items[i]).prefKey,
                            ((CheckBox) list.getChildAt(i)).isChecked());
                }
                // All the values go out in one apply call, which writes them in the background;
                // the activity then finishes.
                editor.putBoolean(KEY_REMEMBER_SELECTION, remember.isChecked()).apply();
                finish();
            }
        });
    }
}
