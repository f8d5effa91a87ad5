/*
 * Dialog fragment that shows a message. It is built through newInstance, so the text sits in its
 * arguments and survives recreation. OK calls requestPermission on the hosting activity, and
 * Cancel just closes the dialog.
 */
package com.sonyericsson.organizer.permission;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.sonyericsson.organizer.R;

/**
 * Tells why a permission is wanted; OK has the activity ask for it.
 */
public class PermissionDialog extends DialogFragment {

    public static final String TAG = "PermissionDialog";

    private static final String KEY_MESSAGE = "message";

    /** The activity that asks for the permission. */
    public interface RequestPermissionListener {
        void requestPermission();
    }

    public static PermissionDialog newInstance(String message) {
        PermissionDialog dialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must implement RequestPermissionListener, or the cast in OK throws
        // a ClassCastException. The null Cancel listener means Cancel only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RequestPermissionListener) getActivity()).requestPermission();
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
