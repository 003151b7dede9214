package com.belnera.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

/**
 * Builds the user deactivation dialog, whose window resizes above the keyboard so the
 * reassignment fields and their suggestions stay in view.
 */
public class InactivateUserAlertDialogBuilder extends AlertDialog.Builder {

    public InactivateUserAlertDialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = super.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }
}
