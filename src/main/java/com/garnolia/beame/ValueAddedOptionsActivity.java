/*
 * Shows the value-added options screen: a form filled with the session email, and four buttons for
 * report stolen, logout, settings and submit. All four buttons use the same touch logic. DOWN
 * records the button's bounds. A MOVE outside them sets that button's cancel flag. UP either posts
 * the action to the main-thread mHandler or clears the flag. Most actions also start a
 * SendStatsTask, which posts a usage label with session data to urlStats. Submit sends the field
 * text as JSON to a remote endpoint and handles the result in success and error callbacks.
 * onCreate also shows a coming-soon dialog at once, and its only button closes the screen.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.webservice.ApiEndpoints;
import app.webservice.RemoteDataLoader;
import app.webservice.HttpClient;
import applicationUtilities.AppUtilities;
import dialogs.DialogHelper;
import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;
import app.webservice.ServiceStatusMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueAddedOptionsActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    // UI references.
    private Button mUserEmailView;
    private View mValueAddedOptionsFormView;
    private View mProgressView;
    /**
     * This is static, so every instance shares it. onCreate sets it before the first
     * SendStatsTask, which reads it on a background thread.
     */
    public static String urlStats;

    private static String UserEmail;

    /**
     * Holds this activity so the anonymous listeners and runnables can use it as a Context and to
     * start activities.
     */
    Activity activity;
    Handler mHandler;

    RelativeLayout progressIndicator;

    /**
     * Each flag is true while the current press on its button has been dragged outside the bounds.
     * The next ACTION_UP clears it instead of running the action.
     */
    private Boolean submitFunction = false;
    private Boolean logoutFunction = false;
    private Boolean settingsFunction = false;
    private Boolean reportStolenFunction = false;

    /**
     * Puts the logout behaviour on the logout button through a raw touch listener instead of a
     * click listener.
     */
    private void setupLogoutButton(final Handler mHandler){

        findViewById(AppUtilities.getIds().logoutButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    // Returning true on DOWN tells Android to send the rest of the gesture, MOVE
                    // and UP, to this listener. The bounds are saved in the parent's coordinates.
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The flag is false only if no MOVE left the bounds during this press, so
                        // the press counts as a tap.
                        if (!logoutFunction) {
                            // Posting through the handler runs the stats call and the dialog as a
                            // separate main-thread message after the touch event is done.
                            mHandler.post(new Runnable() {
                                public void run() {

                                    new SendStatsTask().execute("Value Added Options - Logout Button");

                                    showLogoutDialog();

                                }
                            });
                        } else {
                            // Resets the flag so the next press starts fresh. The UP is ignored
                            // and no logout happens.
                            logoutFunction = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // a touch that leaves the button cancels the press
                        if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            // Moving back inside later returns false but does not clear this flag,
                            // so the press stays cancelled until UP.
                            logoutFunction = true;
                            return true;
                        } else {
                            return false;
                        }

                }

                return false;
            }
        });

    }


    /**
     * The only argument is a label for the user action. The task runs the network call off the
     * main thread and returns nothing.
     */
    private class SendStatsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... args) {


            String ua = (String) args[0];

            Context context = getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            // If no one is logged in, the username falls back to the literal "NOT FOUND!".
            String un = pref.getString("session_username", "NOT FOUND!");
            String pn = "2";

            String sn = PushNotificationUtil.getRegistrationId();

            // Builds form-style data from username, the fixed pn value, the action label and the
            // push registration id.
            String data = "un=" + un + "&pn=" + pn + "&ua=" + ua + "&sn=" + sn;
            sendStats(urlStats, data);

            return null;
        }
    }

    /**
     * Posts the data and reads the response, but the values read are not used. Any exception ends
     * the call silently.
     */
    private void sendStats(String stats_url, String request_data) {

        try {

            HttpClient httpClient = new HttpClient();
            httpClient.post(stats_url, request_data);
            httpClient.getResponse();
            httpClient.getResponseText();
        } catch (Exception ex) {
            // statistics are best effort, failures are ignored
        }

    }

    /**
     * Uses the same touch logic as logout. A tap that stays inside sends stats and then starts the
     * stolen-vehicle call.
     */
    private void setupReportStolenButton(final Handler mHandler){

        findViewById(AppUtilities.getIds().reportStolenButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        // reportStolenFunction is set by a drag out of bounds and is reset here
                        // instead of running the action.
                        if (!reportStolenFunction) {
                            mHandler.post(new Runnable() {
                                public void run() {

                                    new SendStatsTask().execute("Value Added Options - Report Stolen Button");

                                    showReportStolenDialog();

                                }
                            });
                        } else {
                            reportStolenFunction = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            reportStolenFunction = true;
                            return true;
                        } else {
                            return false;
                        }

                }

                return false;
            }
        });

    }

    /**
     * Uses the same touch logic. A tap that stays inside sends stats and opens SettingsActivity.
     */
    private void setupSettingsButton(final Handler mHandler){

        findViewById(AppUtilities.getIds().settingsButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!settingsFunction) {
                            mHandler.post(new Runnable() {
                                public void run() {

                                    new SendStatsTask().execute("Value Added Options - Settings Button");

                                    activity.startActivity(new Intent(activity, SettingsActivity.class));

                                }
                            });
                        } else {
                            settingsFunction = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            settingsFunction = true;
                            return true;
                        } else {
                            return false;
                        }

                }

                return false;
            }
        });

    }

    /**
     * Uses the same touch logic, but without a stats call. A tap that stays inside runs
     * submitRequest on the main thread.
     */
    private void setupSubmitButton(final Handler mHandler){

        findViewById(AppUtilities.getIds().valueaddedoptionsButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!submitFunction) {
                            mHandler.post(new Runnable() {
                                public void run() {

                                    submitRequest();

                                }
                            });
                        } else {
                            submitFunction = false;
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        if(!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            submitFunction = true;
                            return true;
                        } else {
                            return false;
                        }

                }

                return false;
            }
        });

    }

    /**
     * Asks for confirmation. Only the positive button changes anything.
     */
    private void showLogoutDialog(){
        AlertDialog alertDialog3 = new AlertDialog.Builder(this).create();
        Resources res = this.getResources();
        alertDialog3.setTitle(res.getString(AppUtilities.getStrings().logout_title));
        alertDialog3.setMessage(res.getString(AppUtilities.getStrings().are_you_sure));
        alertDialog3.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        alertDialog3.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(AppUtilities.getStrings().Logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Context context = getApplicationContext();
                        SharedPreferences pref = context.getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // clear() removes every key in the session preferences, including
                        // username, token and email. After that, stats and requests use their
                        // fallback defaults.
                        editor.clear();
                        // commit() writes synchronously, so the cleared preferences are saved
                        // before the logout broadcast goes out.
                        editor.commit();
                        // A local broadcast reaches only receivers in this app that are registered
                        // for this action.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.garnolia.beame.ACTION_LOGOUT"));

                        finish();
                    }
                });

        // The cancel listener does nothing, so the dialog just closes.
        alertDialog3.setButton(AlertDialog.BUTTON_NEGATIVE,  res.getString(AppUtilities.getStrings().Cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog3.show();
    }

    /**
     * Its single button finishes the activity. onCreate calls this on every create, so the form is
     * reachable only until the user confirms.
     */
    public void showComingSoonDialog() {
        AlertDialog alertDialog3 = new AlertDialog.Builder(this).create();
        Resources res = this.getResources();
        alertDialog3.setTitle(res.getString(AppUtilities.getStrings().coming_soon_title));
        alertDialog3.setMessage(res.getString(AppUtilities.getStrings().coming_soon));
        alertDialog3.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        alertDialog3.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(AppUtilities.getStrings().coming_soon_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        alertDialog3.show();
    }

    public void showReportStolenDialog(){
        // The phone number comes from string resources. The permission result for the call is
        // passed on in onRequestPermissionsResult.
        CallUtils.placeCall(this, this, "Report Stolen Vehicle", getResources().getString(AppUtilities.getStrings().phone_number_stolen));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before content is added, so this and the fullscreen
        // flags come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Created on the main thread, so runnables posted to it run on the UI thread.
        mHandler = new Handler();

        setContentView(AppUtilities.getLayouts().activity_valueaddedoptions);

        progressIndicator = (RelativeLayout) findViewById(AppUtilities.getIds().valueAddedOptions_progress);
        // Stays hidden until submitRequest shows it. Both result callbacks hide it again.
        progressIndicator.setVisibility(View.GONE);

        activity = this;
        // Stores this instance in a shared static holder. onResume sets it again so it points at
        // the instance in the foreground.
        ActivityHolder.activity = this;

        // set up the buttons
        setupReportStolenButton(mHandler);
        setupLogoutButton(mHandler);
        setupSettingsButton(mHandler);
        setupSubmitButton(mHandler);

        // getSessionEmail returns an empty string, not null, when no email is stored, so the
        // toLowerCase call below does not throw on a missing value.
        UserEmail = getSessionEmail();

        ((EditText) findViewById(AppUtilities.getIds().textInputVaueAddedOptions)).setText(UserEmail.toLowerCase());

        // Set up the form.
        mValueAddedOptionsFormView = findViewById(AppUtilities.getIds().valueAddedOptions_form);
        // Looks up the same view id as progressIndicator.
        mProgressView = findViewById(AppUtilities.getIds().valueAddedOptions_progress);

        showComingSoonDialog();

        ServiceStatusMonitor.getInstance().bindLayouts(new Handler(), this, (LinearLayout)findViewById(AppUtilities.getIds().connectionError), (LinearLayout)findViewById(AppUtilities.getIds().slowConnection), (FrameLayout)findViewById(AppUtilities.getIds().connectionClicker));

        // Must run before the SendStatsTask below, because the task reads urlStats.
        urlStats = ApiEndpoints.buildStatsUrl();

        // Records that this screen was opened, using the plain screen label.
        new SendStatsTask().execute("Value Added Options");


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the permission result on to the call helper so it can finish the call it started
        // in showReportStolenDialog.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the shared holder point at this instance again when it returns to the foreground.
        ActivityHolder.activity = this;
    }

    /**
     * Does nothing on the network unless the connection monitor reports the server reachable.
     * Otherwise it only shows a message.
     */
    public void submitRequest(){

        if(ServiceStatusMonitor.getInstance().getReachable()) {

            // The field text is read on the main thread before the worker thread starts, because
            // views must not be read off the UI thread.
            final String show_contactdetails = ((EditText) findViewById(AppUtilities.getIds().textInputVaueAddedOptions)).getText().toString();


            Context context = getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            // If there is no session token, the literal "NOT FOUND!" is used when building the
            // request URL.
            final String show_token = pref.getString("session_token", "NOT FOUND!");


            progressIndicator.setVisibility(View.VISIBLE);

            // The worker thread only builds the JSON body and starts the async fetch. mHandler and
            // both callbacks are passed to fetchAsync.
            Thread t = new Thread(new Runnable() {
                public void run() {

                    final RemoteDataLoader webServiceCalls = new RemoteDataLoader();

                    JSONObject jsonObj = new JSONObject();
                    try {
                        jsonObj.put("valueaddedoptionscontactdetails", show_contactdetails);
                    } catch (Exception ex) {
                        Log.e("VAOACTIVITY", "attemptSendingCallBackBuyABeameRequest error: " + ex.getMessage(), ex);
                        return;
                    }

                    final Runnable onSuccess = new Runnable() {
                        public void run() {
                            try {
                                JSONObject jsonObj = webServiceCalls.getResult();
                                // The result string is lowercased before comparing, so "True" and
                                // "TRUE" both count as success. A missing "result" key throws
                                // JSONException and shows the technical-error dialog.
                                if (jsonObj.getString("result").toLowerCase().equals("true")) {
                                    //display sending success message
                                    Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();


                                    // finish() is called before startActivity. The activity is
                                    // only marked to finish, so it can still start MainActivity as
                                    // the next screen.
                                    finish();
                                    activity.startActivity(new Intent(activity, MainActivity.class));
                                } else {
                                    DialogHelper.showErrorMessage(activity, "Value Added Options Request", "Check your contact details", "ok");

                                }

                            } catch (JSONException ex) {
                                DialogHelper.showErrorMessage(activity, "Value Added Options Request", "Technical error has occurred", "ok");

                            }
                            // Runs after every branch, including the JSONException path, so the
                            // indicator is hidden after any success-callback outcome.
                            progressIndicator.setVisibility(View.GONE);
                        }
                    };

                    final Runnable onError = new Runnable() {
                        public void run() {
                            // Used when the fetch fails. Nothing is changed locally, so the user
                            // can try the submit button again.
                            DialogHelper.showErrorMessage(activity, "Value Added Options Request", "Failed, please try again later", "ok");
                            progressIndicator.setVisibility(View.GONE);
                        }
                    };

                    webServiceCalls.fetchAsync(mHandler, ApiEndpoints.buildValueAddedOptionUrl(show_token), jsonObj, onSuccess, onError);

                }
            });
            t.start();
        }
        else {
            // Posting to the handler shows the message in a later main-thread message, not inside
            // the touch-handling runnable.
            mHandler.post(new Runnable() {
                public void run() {
                    DialogHelper.showMessage(activity, "No Connection", "Please check you connection, we are unable to connect to the server at this time", "Ok");
                }
            });
        }


    }

    /**
     * Returns the email stored in the session preferences.
     *
     * @return the session email, or an empty string if none is stored
     */
    protected String getSessionEmail(){
        // Reads the same session preferences file that logout clears, so after logout this returns
        // the empty-string default.
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        String userEmail = pref.getString("session_email", "");

        return userEmail;
    }
}
