package com.jalvator.laca.views;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog fragment without a title bar. Subclasses size it: useDefaultSize() may size the window
 * itself and return false, and useWrapContent() fits the window to its content.
 */
public class NoTitleDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!useDefaultSize()) {
            return;
        }
        if (useWrapContent()) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    protected boolean useDefaultSize() {
        return true;
    }

    protected boolean useWrapContent() {
        return false;
    }
}
