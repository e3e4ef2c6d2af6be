/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase:firebase-messaging). The
 * real service receives messages from Google's servers; here the host (or a test) delivers a
 * RemoteMessage by calling onMessageReceived. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
