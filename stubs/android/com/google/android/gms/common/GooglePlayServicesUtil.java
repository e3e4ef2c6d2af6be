/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services-base).
 * The real library asks the device's Play services app, which no machine here has; this one
 * reports the services available. Only the members the app calls.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Any non-zero code counts as recoverable here, unlike the library; the dialog ignores requestCode
 * and its button only closes it.
 */
public class GooglePlayServicesUtil {

    /** 0: the services are available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Any error code other than 0 can be fixed by the user installing or updating the services. */
    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode != 0;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
