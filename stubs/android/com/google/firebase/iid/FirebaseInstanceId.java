/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid). The real one gets
 * its token from Google's servers, which no machine here reaches. This one makes a random
 * instance token on first use and keeps it in the app's preferences, so it stays the same for
 * the install. Only the members the app calls.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String TOKEN = "token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /**
     * Works on the calling thread and returns a task that is already finished, where the library's
     * getInstanceId fetches the token in the background.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            SharedPreferences preferences = ActivityThread.currentApplication()
                    .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String token = preferences.getString(TOKEN, null);
            if (token == null) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
                preferences.edit().putString(TOKEN, token).commit();
            }
            return new Task<>(new InstanceIdResult(token), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }
}
