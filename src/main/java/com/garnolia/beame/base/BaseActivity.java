/*
 * Gives every activity that extends it a logout hook and a post-resume hook. onCreate registers a
 * local broadcast receiver for the logout action, and any such broadcast finishes the activity;
 * onDestroy unregisters that same receiver. onResume calls onResumed after the framework's own
 * onResume, so subclasses override onResumed rather than onResume.
 */
package com.garnolia.beame.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseActivity extends com.garnolia.framework.activity.BaseActivity {

    private IntentFilter intentFilter;

    private BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //logout intent filter
        intentFilter = new IntentFilter();
        // Must match the sender's action exactly; only broadcasts sent through
        // LocalBroadcastManager in this process reach this receiver.
        intentFilter.addAction("com.garnolia.beame.ACTION_LOGOUT");

        //create broadcast receiver
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("BaseActivity", "Log out in progress closing activity " + getClass().getName());
                closeOnLogout();
            }
        };

        //register broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
        // getSupportActionBar returns null when the theme has no action bar, so subclasses need a
        // theme with one or this line throws.
        getSupportActionBar().hide();
    }

    private void closeOnLogout() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //deregister broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        intentFilter = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        onResumed();
    }

    /**
     * Method that will be called only <b>AFTER</b> {@link BaseActivity#onResume()} has been called
     */
    protected void onResumed() {

    }
}
