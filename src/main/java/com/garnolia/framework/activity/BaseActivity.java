package com.garnolia.framework.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.garnolia.framework.AppResources;
import com.garnolia.framework.Framework;

/*
    This base activity tells Framework when the app enters or leaves the foreground
	 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * True between onResume and onPause.
     */
    private boolean activityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait lock is driven by a bool resource and applied after the base class has set up
        // the activity.
        if (getResources().getBoolean(AppResources.BoolResources.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When switching activities, the leaving one pauses before the next resumes, so the app is
        // briefly marked hidden and then visible again.
        activityRunning = false;

        // tell Framework that the app is no longer in foreground
        Framework.markHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityRunning = true;
      
        // tell Framework that the app is now in the foreground
       Framework.markVisible();

        // mark this specific activity as active
        Framework.setActiveActivity(this);
    }

}
