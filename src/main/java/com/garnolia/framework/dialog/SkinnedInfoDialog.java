/*
 * Wraps a SkinnedDialog set up with a title, message, info icon and one OK button, with no cancel
 * icon and no back-key cancel.
 */
package com.garnolia.framework.dialog;

import android.content.Context;
import android.view.View;

import com.garnolia.framework.AppResources;

/**
 * A broader dialog class that provides info dialog with only OK option button.
 */
public class SkinnedInfoDialog {

    private SkinnedDialog infoDialog;


    public SkinnedInfoDialog(String title, String message, Context context,View.OnClickListener listener) {
        String okBtnStr = context.getResources().getString(AppResources.StringResources.ok);
        infoDialog = new SkinnedDialog(context);
        infoDialog.setDialogTitle(title);
        infoDialog.setDialogMessage(message);
        infoDialog.setDialogIcon(android.R.drawable.ic_dialog_info);
        // Pressing OK runs listener, which may be null, and then dismisses the dialog.
        infoDialog.setFirstButton(okBtnStr,listener);

        infoDialog.setCancelable(false);

    }

    /**
     * Shows the same SkinnedDialog each time; its content is fixed once it is first created.
     */
    public void show() {
        infoDialog.show();
    }
}
