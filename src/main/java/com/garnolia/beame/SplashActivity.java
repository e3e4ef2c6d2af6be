/*
 * Opens the app with a brief launch screen that hands off to LoginActivity. It vibrates for 1 ms,
 * sets the MONOSPACE default font and the template layout, then after a 1 ms delay starts the
 * login screen and finishes itself.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import applicationUtilities.FontUtils;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;

/**
 * This is the Splash Activity. It is the first Activity that loads when the application is opened.
 * It forwards straight to the Login Activity.
 */

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        Vibrator v = (Vibrator) SplashActivity.this.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1);
        FontUtils.overrideDefaultFont(this, "MONOSPACE");
        setContentView(R.layout.activity_template);

        ActivityHolder.activity = this;
        final Activity activity = this;

        // Calling finish after startActivity takes the splash off the back stack, so Back from the
        // login screen does not return here.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                activity.startActivity(
                        new Intent(activity, LoginActivity.class)
                );

                activity.finish();
            }
        }, /* Duration of wait */1);
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityHolder.activity = this;
    }
}
