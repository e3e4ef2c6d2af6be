/*
 * Runs the settings screen, which shows the installed app version and two switches, auto-login and
 * push notifications, each backed by a key in the BeameSessionPrefs file. onCreate reads the
 * stored flags, sets each switch to match and re-applies the push state by registering or
 * unregistering the stored username, then attaches the click listeners. Each listener writes the
 * switch's new state back to the file and starts a SettingsStatsTask that posts a labelled event
 * to urlStats.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import applicationUtilities.AppUtilities;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PlayServicesUtil;
import com.garnolia.framework.util.PushNotificationUtil;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

/**
 * This is the Settings Activity. It shows the app version and lets the user choose
 * whether to be logged in automatically and whether to receive push notifications.
 */
public class SettingsActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, com.garnolia.beame.fragments.FourIconsListener {

    Activity activity;
    /**
     * Both switches are looked up in onCreate; their listeners read the checked state after the
     * click has already toggled it.
     */
    private Switch cbPnsStatus = null;
    private Switch cbRememberMe = null;
    String userName;
    View.OnClickListener checkBoxListenerRM;
    View.OnClickListener checkBoxListenerPNS;
    private static final String PNS_TAG_SUCCESS = "success";
    public static String pns_URL;
    public static String setting_pns_username;
    public static String setting_pns_commsId;
    public static String setting_pns_appName;
    private TextView mVersionText;
    Handler mHandler;
    public static String urlStats;

    private Boolean reportStolenFunction = false;
    private Boolean settingsFunction = false;
    private Boolean logoutFunction = false;


    /**
     * The same post as in RequestAquoteActivity: the response is read and discarded, and any
     * exception ends the call quietly.
     */
    private void sendRequest(String requestUrl, String postData){
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.post(requestUrl, postData);
            httpClient.getResponse();
            httpClient.getResponseText();
        }
        catch (Exception exception) {
            return;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and flags are set before setContentView, as requestWindowFeature
        // requires.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        AppUtilities.getLayoutResolver();
        setContentView(R.layout.activity_settings);

        // Every preference missing after logout clears the file reads back as false, and the
        // username as "Nothing".
        SharedPreferences settings = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        //getting the setting value
        Boolean rememberMeStatus = settings.getBoolean("session_login_automatically", false);
        Boolean isRegisteredForPns = settings.getBoolean("session_registeredForPns", false);
        Boolean isGuestMode = settings.getBoolean("session_guestMode", false);
        final String temp_username = settings.getString("session_username", "Nothing");

        // The label reads V followed by versionName; if the package lookup fails, only a stack
        // trace is printed and the label keeps its layout text.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            this.mVersionText = (TextView) findViewById(R.id.version_text);
            this.mVersionText.setText("V " + pInfo.versionName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.wtf("isPnregistered Settings: ", "" + isRegisteredForPns);

        // Each time the screen opens, the push state is re-applied from the stored flag: a
        // registered user is registered again under the stored username, anyone else is
        // unregistered.
        if(isRegisteredForPns) {
            ((Switch)findViewById(R.id.cbPnsStatusUI)).setChecked(true);
            PushNotificationUtil.registerDevice(temp_username);
            cbPnsStatus = (Switch) findViewById(R.id.cbPnsStatusUI);
        } else {
            ((Switch)findViewById(R.id.cbPnsStatusUI)).setChecked(false);
            cbPnsStatus = (Switch) findViewById(R.id.cbPnsStatusUI);
            PushNotificationUtil.unregisterDevice(temp_username);
        }

        if(rememberMeStatus) {
            ((Switch)findViewById(R.id.cbRememberMe)).setChecked(true);
        } else {
            ((Switch)findViewById(R.id.cbRememberMe)).setChecked(false);
        }

        cbRememberMe = (Switch) findViewById(R.id.cbRememberMe);

        activity = this;
        ActivityHolder.activity = this;
        // The click has already flipped the switch, so isChecked is the new value; commit stores
        // it synchronously, then the ON or OFF label is sent as a stats event.
        checkBoxListenerRM = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getApplicationContext()
                        .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                if(cbRememberMe.isChecked()) {
                    editor.putBoolean("session_login_automatically", true);
                    editor.commit();
                    String[] params = {"Button - Autologin ON"};
                    new SettingsStatsTask().execute(params);
                } else {
                    editor.putBoolean("session_login_automatically", false);
                    editor.commit();
                    String[] params = {"Button - Autologin OFF"};
                    new SettingsStatsTask().execute(params);
                }
            }
        };

        checkBoxListenerPNS = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning push on stores true only after registerDevice has been called.
                if(cbPnsStatus.isChecked()){
                    // Without Play Services it returns before registering or storing the flag, so
                    // the stored value and the switch stay off.
                    if (!PlayServicesUtil.checkPlayServices(activity)) {
                        cbPnsStatus.setChecked(false);
                        return;
                    }
                    PushNotificationUtil.registerDevice(temp_username);

                    SharedPreferences settings = getApplicationContext()
                            .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("session_registeredForPns", true);
                    editor.commit();
                    String[] params = {"Button - Register for Push Notifications"};
                    new SettingsStatsTask().execute(params);
                } else {
                    // Turning push off unregisters first, then stores false.
                    PushNotificationUtil.unregisterDevice(temp_username);

                    SharedPreferences settings = getApplicationContext()
                            .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("session_registeredForPns", false);
                    editor.commit();
                    String[] params = {"Button - Deregister for Push Notifications"};
                    new SettingsStatsTask().execute(params);
                }
            }
        };

        cbRememberMe.setOnClickListener(checkBoxListenerRM);
        cbPnsStatus.setOnClickListener(checkBoxListenerPNS);

        mHandler = new Handler();

        // Although this is set last in onCreate, it is in place before any listener can run,
        // because clicks are delivered only after onCreate returns.
        urlStats = ApiEndpoints.buildStatsUrl();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The action_settings item is consumed with no further effect; any other item goes to
            // the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded to CallUtils, as in RequestAquoteActivity.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps ActivityHolder pointing at this screen whenever it resumes.
        ActivityHolder.activity = this;
    }

    /**
     * This async task reports a user action to the stats endpoint.
     */
    private class SettingsStatsTask extends AsyncTask {

        /**
         * Builds the same un, pn=2, ua and sn string as RequestStatsTask from the stored username,
         * the action label and the registration id, then posts it through sendRequest off the main
         * thread.
         */
        protected Object doInBackground(Object... params) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences(
                    "BeameSessionPrefs",
                    Context.MODE_PRIVATE);
            String userName = settings.getString(
                    "session_username",
                    "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();

            String data = "un=" + userName + "&pn=" + 2 + "&ua=" + params[0] + "&sn=" + registrationId;
            sendRequest(urlStats, data);

            return null;
        }
    }
}
