/*
 * Starts a ServiceRequest in a new ServiceTask under the caller's key. When a callback is given,
 * it is wrapped in a ResultReceiver whose handler is on the main looper, so whatever the task
 * sends to it reaches onResult on the UI thread.
 */
package com.garnolia.framework.services;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.garnolia.framework.task.ServiceTask;

/**
 * Runs a ServiceRequest in a ServiceTask and hands its result to the callback on the main thread.
 */
public class ServiceLauncher {

    public static void start(Context context, ServiceRequest request, final ResultCallback callback, String key) {
        ResultReceiver receiver = null;
        // With a null callback no receiver is created, and the task is given null in its place.
        if (callback != null) {
            // ResultReceiver runs onReceiveResult on this handler's thread, whichever thread calls
            // send.
            receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    callback.onResult(resultCode, resultData);
                }
            };
        }
        // The fourth constructor argument is always null from this launcher.
        new ServiceTask(key, receiver, request, null).execute();
    }
}
