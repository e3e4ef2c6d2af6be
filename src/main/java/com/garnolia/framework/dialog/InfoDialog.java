/*
 * Builds an AlertDialog with a title, message, info icon and one OK button whose label comes from
 * string resources, and shows it on request.
 */
package com.garnolia.framework.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.garnolia.framework.AppResources;

/**
 * A broader dialog class that provides info dialog with only OK option button.
 */
public class InfoDialog {

    private AlertDialog.Builder infoDialog;


    public InfoDialog(String title, String message, Activity activity) {
        String okBtnStr = activity.getResources().getString(AppResources.StringResources.ok);
        infoDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        infoDialog.setTitle(title);
        infoDialog.setMessage(message);
        infoDialog.setIcon(android.R.drawable.ic_dialog_info);
        // OK is the negative button with an empty listener; AlertDialog closes itself when a
        // button is pressed, so nothing more is needed.
        infoDialog.setNegativeButton(okBtnStr, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {


            }
        });

        infoDialog.setCancelable(true);

    }

    /**
     * Each call builds and shows a new dialog; touching outside leaves it open, while the back key
     * still closes it because the builder marked it cancelable.
     */
    public void show() {
        AlertDialog d = infoDialog.show();
        d.setCanceledOnTouchOutside(false);


    }
}
