/*
 * A dialog fragment showing a list of choices with one checked, and a Cancel button. newInstance
 * puts the tag, items, checked index and title resource in the arguments bundle, which the
 * fragment manager keeps across recreation, and onCreateDialog builds the dialog from that bundle
 * each time. Clicks go to the parent fragment together with the tag, so one parent can show
 * several of these dialogs and tell them apart. The dialog must therefore be shown from the child
 * fragment manager of a fragment that implements the listener.
 */
package com.sonyericsson.alarm.component;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.sonyericsson.organizer.R;

/**
 * A list of choices of which one is checked; a choice goes to the parent fragment, which
 * implements {@link OnDialogSingleSelectedListener}.
 */
public class SingleChoiceDialog extends DialogFragment {

    public interface OnDialogSingleSelectedListener {
        void onSingleChoice(String tag, int which);

        void onPositiveButtonClick(String tag);

        void onNegativeButtonClick(String tag);
    }

    private static final String KEY_TAG = "tag";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_CHECKED = "checked";
    private static final String KEY_TITLE = "title";

    /**
     * checkedIndex is the row shown checked; AlertDialog checks none when it is -1.
     */
    public static SingleChoiceDialog newInstance(String tag, String[] items, int checkedIndex,
            int titleResId) {
        SingleChoiceDialog dialog = new SingleChoiceDialog();
        Bundle args = new Bundle();
        args.putString(KEY_TAG, tag);
        args.putStringArray(KEY_ITEMS, items);
        args.putInt(KEY_CHECKED, checkedIndex);
        args.putInt(KEY_TITLE, titleResId);
        dialog.setArguments(args);
        return dialog;
    }

    private OnDialogSingleSelectedListener getListener() {
        // The parent is looked up on each click, so after the fragments are recreated the current
        // parent is the one told.
        return (OnDialogSingleSelectedListener) getParentFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String tag = args.getString(KEY_TAG);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE))
                .setSingleChoiceItems(args.getStringArray(KEY_ITEMS), args.getInt(KEY_CHECKED),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getListener().onSingleChoice(tag, which);
                                // A choice ends the dialog at once; no confirming step follows.
                                dismiss();
                            }
                        })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button closes the dialog by itself; the parent is only told.
                        getListener().onNegativeButtonClick(tag);
                    }
                })
                .create();
    }
}
