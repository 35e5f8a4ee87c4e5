/*
 * A DialogFragment that shows whatever Dialog was handed to setDialog, falling back to the default
 * dialog when none was set.
 */
package com.dalbedor.frontline.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import org.androidannotations.annotations.EFragment;

/**
 * Dialog fragment that shows the dialog passed to setDialog
 */
@EFragment
public class SimpleDialogFragment extends DialogFragment {

    private final static String TAG = "SimpleDialogFragment";
    /**
     * Kept only in this field and not in the saved instance state.
     */
    private Dialog mDialog = null;

    public SimpleDialogFragment() {
    }

    public void setDialog(Dialog dialog){
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a prior setDialog call, a warning is logged and the base class builds its
        // default dialog.
        if (mDialog == null){
            Log.w(TAG, "Set dialog with SimpleDialogFragment.setDialog first.");
            return super.onCreateDialog(savedInstanceState);
        } else {
            return mDialog;
        }
    }
}
