package com.sonyericsson.organizer.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.sonyericsson.organizer.R;

/**
 * DialogFragment for handing delete several cities confirm
 */
public class DeleteCityConfirmationDialog extends DialogFragment {

    public static final String TAG = DeleteCityConfirmationDialog.class.getSimpleName();

    private OnDialogClickListener mClickListener;

    /**
     * Create DeleteDialog instance
     *
     * @return new DeleteDialog instance
     */
    public static DeleteCityConfirmationDialog newInstance() {
        return new DeleteCityConfirmationDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callers must set a target fragment that implements OnDialogClickListener before showing
        // the dialog; otherwise mClickListener stays null when a button is clicked.
        if (getTargetFragment() instanceof OnDialogClickListener) {
            mClickListener = (OnDialogClickListener)getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the Yes and No buttons reach the listener. Dismissing with Back or by touching
        // outside the dialog calls neither method.
        return new AlertDialog.Builder(getActivity(), R.style.DefaultDialogStyle)
                .setTitle(R.string.organizer_strings_delete_title_txt)
                .setMessage(R.string.worldclock_delete_several_notification)
                .setPositiveButton(R.string.organizer_strings_dialog_btn_yes_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mClickListener.onPositiveButtonClicked();
                            }
                        }
                )
                .setNegativeButton(R.string.organizer_strings_dialog_btn_no_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mClickListener.onNegativeButtonClicked();
                            }
                        }
                )
                .create();
    }

    /**
     * Interface definition for a callback to be invoked when a button on the dialog such as
     * yes/no is clicked
     */
    public interface OnDialogClickListener {
        /**
         * Method is invoked when positive button on the dialog is clicked
         */
        void onPositiveButtonClicked();

        /**
         * Method is invoked when negative button on the dialog is clicked
         */
        void onNegativeButtonClicked();
    }
}
