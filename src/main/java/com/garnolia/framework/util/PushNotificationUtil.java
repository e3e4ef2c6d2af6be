/*
 * Keeps the device's Firebase push token in app preferences and reports registration changes to
 * the server. registerDevice fetches the token asynchronously, stores it with the time and app
 * version code, then sends it together with the member. getRegistrationId returns the stored token
 * only while that record is still fresh, so confirmRegistration sends an empty id once the record
 * has aged or the app version has changed. Every server call goes through ServiceLauncher with no
 * receiver, so its outcome is not seen here.
 */
package com.garnolia.framework.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.garnolia.framework.Framework;
import com.garnolia.framework.push.ConfirmRegistrationRequest;
import com.garnolia.framework.push.RegisterDeviceRequest;
import com.garnolia.framework.push.UnregisterDeviceRequest;
import com.garnolia.framework.services.ServiceLauncher;

import java.util.Date;

public class PushNotificationUtil {
    /**
     * Default TAG for logs
     */
    private static final String TAG = "PushNotificationUtil";

    /**
     * Constant to use calling the confirm action
     */
    public static final String CONFIRM_REGISTRATION = "CONFIRM_REGISTRATION";

    public static final String PROPERTY_REG_DATE = "registration_date";

    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static String getRegistrationId() {
        SharedPreferences pref = Framework.getAppPreferences();
        String message;
        if (!pref.contains(PROPERTY_REG_DATE)) {
            message = "Registration date not found.";
        } else {
            // Five days is 1000*60*60*24*5 = 432,000,000 ms, which fits in int arithmetic before
            // it is subtracted from the long time.
            long fiveDaysAgo = new Date().getTime() - (1000 * 60 * 60 * 24 * 5); // 5 days ago
            long registeredAt = pref.getLong(PROPERTY_REG_DATE, 0);

            // A token stored exactly at the cutoff still counts; one registered earlier is treated
            // as missing.
            if (registeredAt < fiveDaysAgo) {
                message = "Registration date is older than 5 days.";
            } else {

                // Check if regId was already registered
                String registrationId = pref.getString(PROPERTY_REG_ID, "");
                if (registrationId.isEmpty()) {
                    message = "Registration not found.";
                } else {

                    // Check if app was updated; if so, the stored registration id is not used
                    int registeredVersion = pref.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
                    int currentVersion = Framework.getVersionCode();
                    if (registeredVersion == currentVersion) {
                        return registrationId;
                    } else {
                        message = "App version changed.";
                    }
                }
            }
        }
        Log.i(TAG, message);
        // Every failed check ends here with an empty string, after the reason has been logged.
        return "";
    }

    public static void registerDevice(String member) {

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure nothing is stored or sent, so preferences keep any earlier token.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                String token = task.getResult().getToken();

                // Log
                Log.d(TAG, token);

                // save it local
                storeRegistrationId(token);

                // Send to the server
                sendRegistration(token, member);
            }
        });
    }

    public static void confirmRegistration(String pin, String member) {
        Log.i(TAG, "Sending to server");
        // getRegistrationId may return an empty string here, and the request is sent with it
        // anyway.
        ConfirmRegistrationRequest request = new ConfirmRegistrationRequest(getRegistrationId(), member, pin);
        ServiceLauncher.start(Framework.getAppContext(), request, null, "pushNotificationConfirmation");
    }

    public static void unregisterDevice(String member) {
        Log.i(TAG, "Sending to server");
        // The stored id, whatever its age or app version: the server knows the device by it.
        UnregisterDeviceRequest request = new UnregisterDeviceRequest(Framework.getAppPreferences().getString(PROPERTY_REG_ID, ""), member);
        ServiceLauncher.start(Framework.getAppContext(), request, null, "pushNotificationUnregister");
    }

    /**
     * Sends the registration
     *
     * @param token  - the device registration id
     * @param member - the member number, logged in user
     */
    private static void sendRegistration(String token, String member) {
        Log.i(TAG, "Sending to server");
        RegisterDeviceRequest request = new RegisterDeviceRequest(token, member);
        ServiceLauncher.start(Framework.getAppContext(), request, null, "pushNotificationRegistration");
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private static void storeRegistrationId(String regId) {
        final SharedPreferences prefs = Framework.getAppPreferences();
        int appVersion = Framework.getVersionCode();
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Id, version and date go out in one commit, so getRegistrationId reads all three from the
        // same registration; commit writes synchronously.
        editor.putLong(PROPERTY_REG_DATE, new Date().getTime());
        editor.commit();
    }
}
