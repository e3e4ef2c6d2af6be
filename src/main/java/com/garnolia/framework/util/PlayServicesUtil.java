/*
 * Checks that Google Play services can be used and returns true only when they are available. A
 * problem the user can fix shows the library's error dialog and returns false; any other problem
 * logs, finishes the activity and returns false.
 */
package com.garnolia.framework.util;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class PlayServicesUtil {
    /**
     * Request code passed to the error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // 0 means the services are available
        if (resultCode != 0) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("GLE_PLAY_CHECK", "This device is not supported.");
                activity.finish();
            }
            return false;
        }
        return true;
    }
}
