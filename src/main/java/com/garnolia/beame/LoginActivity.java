/*
 * Shows a username/password form, checks it, and runs a background login whose success callback
 * stores tokens and session values in the "BeameSessionPrefs" preferences before opening the next
 * screen. onCreate wires the views and then calls setupRegisterButton, which can skip the form by
 * starting MainActivity straight away when a usable stored session exists. attemptLogin uses
 * mAuthTask as a guard so only one LoginTask runs at a time, and each failure path sets it back to
 * null so the user can retry. Each tap also fires a LoginStatsTask that posts a usage line to
 * urlStats. ActivityHolder.activity is pointed at this screen in onCreate and onResume, and the
 * pushed-message dialog built in handleIntentExtras uses it.
 */
package com.garnolia.beame;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import applicationUtilities.AppUtilities;
import auth.AuthManager;
import com.garnolia.beame.fragments.three_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.dialog.InfoDialog;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;
import com.garnolia.framework.util.SessionUtil;
import dialogs.DialogHelper;
import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback, com.garnolia.beame.fragments.ThreeIconsListener {

    /**
     * Built by onCreate through ApiEndpoints.buildStatsUrl() and read by LoginStatsTask on its
     * background thread. Clicks cannot arrive before onCreate returns, so it is set by the time
     * any task reads it.
     */
    public static String urlStats;

    /**
     * Created in onCreate on the UI thread, so runnables posted to it run on that thread. It is
     * handed to AuthManager.login and used by LoginTask to report exceptions back to the form.
     */
    Handler mHandler;
    /**
     * Replaced by a new loader on each login attempt and passed to AuthManager.login. The success
     * runnable then reads the login response fields from its getResult().
     */
    RemoteDataLoader webServiceCalls;
    SharedPreferences sharedpreferences; 
    /**
     * Set to this in onCreate before setupRegisterButton runs. Listeners and callbacks use it as
     * the context for their intents, because inside an anonymous class "this" is the listener.
     */
    Activity activity;
    
    /**
     * Keep track of the login task to ensure we can cancel it if requested.
     */
    private LoginTask mAuthTask = null;

    // UI references.
    private EditText mUserNameView;
    private EditText mPasswordView;
    private Button mLoginButton;
    private Button mRegisterButton;


    /**
     * Besides wiring the register button, decides whether to bypass the form. For example, the
     * default "NOT FOUND!" has 10 characters, so a missing token never passes the length > 15 test
     * and the form stays shown.
     */
    private void setupRegisterButton(final Handler mHandler){

       mRegisterButton = (Button) findViewById(R.id.registerButton);
       mRegisterButton.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View view) {
               // The usage line is posted off the UI thread, so navigation does not wait for it.
               new LoginStatsTask().execute("Navigation - Register Button");
               Intent action = new Intent(activity, GetLoginDetailsActivity.class);
               activity.startActivity(action);
           }
        });

       //Check if there is a stored session
       SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
       String curClientToken  = sharedpreferences.getString("session_token", "NOT FOUND!");
       Boolean loginAutomatically  = sharedpreferences.getBoolean("session_login_automatically", false);

       // All three conditions must hold: a token longer than 15 characters, the auto-login flag
       // that a successful LoginTask writes, and a refresh token that SessionUtil does not
       // consider expired.
       if(curClientToken.length()>15 && loginAutomatically && (! SessionUtil.isRefreshTokenExpired())) {

           //Bypass login, the client already logged in successfully

           //setGuestMode to false as a start
           SharedPreferences.Editor editor = sharedpreferences.edit();
           // Guest mode is cleared so that MainActivity's onResume and openSettings treat this as
           // a signed-in user.
           editor.putBoolean("session_guestMode", false);
           editor.commit();

           Intent action = new Intent(activity, MainActivity.class);
           activity.startActivity(action);
           // Finishing removes the login screen from the back stack, so Back from the main menu
           // does not return here. The rest of onCreate still runs after this call.
           finish();

       }

    }

    /**
     * Posts the form-encoded text, then reads the response and its text and discards both. Any
     * exception is swallowed, so a stats failure never reaches the UI.
     */
    private void sendStats(String url, String textToLog)
    {
        try
        {
            HttpClient httpc = new HttpClient();
            httpc.post(url, textToLog);
            httpc.getResponse();
            httpc.getResponseText();
        }
        catch (Exception e)
        {
           // Stats failures are ignored.
        }
    }



    /**
     * Expects args[0] to be a String label. The result is always null and is not used.
     */
    private class LoginStatsTask extends AsyncTask<Object,Void,String> {

        protected String doInBackground(Object... args) {
            String textToLog =(String)args[0];

            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

            // Before the first successful login no username is stored, so "NOT FOUND!" is what
            // gets sent.
            String un = sharedpreferences.getString("session_username", "NOT FOUND!"); //username
            String registrationId = PushNotificationUtil.getRegistrationId();

            // Values are joined without encoding. For example, user "ann" and label "Button -
            // Login" give "un=ann&pn=2&ua=Button - Login&sn=" followed by the push registration
            // id.
            String arg = "un="+un+"&pn=2"+ "&ua=" +textToLog+ "&sn="+registrationId;

            sendStats (urlStats, arg);
            return null;
        }
    }

    /**
     * Any non-empty string is accepted.
     */
    private boolean isUserNameValid(String email) {
        return email.length()>0;
    }

    /**
     * Passwords of three or more characters pass: "ab" fails, "abc" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 2;
    }


    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid user name, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // A login already in flight makes further taps do nothing. The guard is cleared by the
        // failure runnable, the JSON-error path, the exception path and onCancelled. On success it
        // stays set, because the screen finishes.
        if (mAuthTask != null) {
            return;
        }

        // The tap is logged before validation, so rejected attempts are counted too.
        new LoginStatsTask().execute("Button - Login");

        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String desiredUserName = mUserNameView.getText().toString();
        String desiredPassword = mPasswordView.getText().toString();
        
        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if ((TextUtils.isEmpty(desiredPassword)) || !isPasswordValid(desiredPassword)) {
            AppUtilities.prepareStringResources();
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }
        
        // Check for a valid user name.
        if (TextUtils.isEmpty(desiredUserName)) {
            AppUtilities.prepareStringResources();
            mUserNameView.setError(getString(R.string.error_field_required));
            focusView = mUserNameView;
            cancel = true;
        } else if (!isUserNameValid(desiredUserName)) {
            AppUtilities.prepareStringResources();
            mUserNameView.setError(getString(R.string.error_invalid_user_name));
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            showProgress(true);
            // mAuthTask is assigned before execute, so a second tap during the login returns at
            // the guard above.
            mAuthTask = new LoginTask(desiredUserName, desiredPassword);
            mAuthTask.execute((Void) null);
        }
    }


    /**
     * Progress UI hook; currently only reads the short animation duration.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
    }

    
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
         // permitAll lifts StrictMode's thread checks, so network calls made on the main thread
         // are not rejected for that reason.
         StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
            .permitAll().build();
          StrictMode.setThreadPolicy(policy); 
       // Window features must be requested before any content is set, so this comes ahead of
       // setContentView.
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        AppUtilities.prepareLayoutResources();
        setContentView(R.layout.activity_login);
        AppUtilities.prepareIdResources();
        // Set up the login form.
        mUserNameView = (EditText) findViewById(R.id.userName);
        AppUtilities.prepareIdResources();
        mPasswordView = (EditText) findViewById(R.id.password);
        mLoginButton = (Button) findViewById(R.id.login);
        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // Both references are set before setupRegisterButton, which uses activity to build its
        // MainActivity intent.
        activity=this;
        ActivityHolder.activity = this;

        mHandler = new Handler();

        setupRegisterButton(mHandler);

        // Log activity
        urlStats = ApiEndpoints.buildStatsUrl();

			handleIntentExtras();	
      
    
    }


    /**
     * ShowGM defaults to true, so an intent without it still shows the dialog whenever extras are
     * present. The Bundle "extras" must hold a JSON string under "extra" with an "hdr" field, plus
     * a "message" string. For example, extra {"hdr":"Notice"} and message "Hi" give a dialog
     * headed Notice that reads Hi. A parse error or missing key is printed and no dialog appears.
     */
    private void handleIntentExtras() {
        Log.wtf("Handle extras call", "");
        if(getIntent().getBooleanExtra("ShowGM", true)){
            Log.wtf("got to ShowGM","");
            if(getIntent().getBundleExtra("extras") != null){
                Log.wtf("got to extras","");
                Bundle extras = getIntent().getBundleExtra("extras");
                String extra_string = (String) extras.get("extra");

                try {
                    JSONObject extra = new JSONObject(extra_string);
                    final InfoDialog generalMessageDialog = new InfoDialog(extra.getString("hdr"),
                            extras.getString("message"), ActivityHolder.activity);
                    // Showing the dialog through runOnUiThread keeps it on the UI thread. When
                    // called from onCreate, the runnable runs immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generalMessageDialog.show();
                            Log.wtf("Show dialog call", "");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mUserName;
        private final String mPassword;

        LoginTask(String userName, String password) {
            mUserName = userName;
            mPassword = password;
        }

        /**
         * Runs on the AsyncTask worker thread. AuthManager.login receives the handler, the
         * credentials, a success runnable, a failure runnable and the loader that holds the
         * response. The method returns true on every path, so the outcome is reported only through
         * those runnables.
         */
        protected Boolean doLogin(Void... params) {

            try {


                webServiceCalls = new RemoteDataLoader();

                AuthManager.login(mHandler,mUserName, mPassword, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Save the token
                            AuthManager.saveToken(webServiceCalls.getResult().getString("token"));

                            showProgress(false);

                            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

                            SharedPreferences.Editor editor = sharedpreferences.edit();

                            //connect to api for Registering...
                            try {

                                String url = ApiEndpoints.buildConfirmRegistrationUrl();

                                JSONObject bodyArguments = new JSONObject();
                                bodyArguments.put("username", mUserName);
                                // Build.SERIAL identifies this device in the registration call.
                                bodyArguments.put("serialno", Build.SERIAL);

                                bodyArguments.put("applicationId", getResources().getString(R.string.APP_ID));

                                JSONObject jsonResponse = RemoteDataLoader.postJson(url, bodyArguments);
                                boolean success = jsonResponse.getBoolean("success");

                                // Both branches clear the editor, which removes every key in
                                // BeameSessionPrefs on commit, including session_guestMode, which
                                // then reads as its default false. On success, only the two flags
                                // set here survive this commit.
                                if (success == true) {
                                    editor.clear();

                                    editor.putBoolean("session_registeredForPns", true);
                                    editor.putBoolean("session_login_automatically", true); //default when first log in successfully

                                } else {
                                    editor.clear();
                                }

                            } catch (Exception e){
                                // A registration failure is only logged, and the login continues
                                // to store its session below.
                                Log.wtf("Exception confirming registration", "" + e.getMessage() );
                            }

                            // This first commit applies the clear and any registration flags. The
                            // session values below are written by a second commit on the same
                            // editor.
                            editor.commit();

                            editor.putString("session_token", webServiceCalls.getResult().getString("token"));
                            editor.putString("session_username", webServiceCalls.getResult().getString("username"));
                            editor.putString("session_email", webServiceCalls.getResult().getString("email"));
                            editor.putString("session_matrixclientid", webServiceCalls.getResult().getString("customerid"));

                            //Device type
                            editor.putString("session_phone_type", "android");

                            //default when first log in successfully
                            editor.putBoolean("session_login_automatically", true);

                            editor.commit();

                            String jwtAccessToken = webServiceCalls.getResult().getString("jwt");
                            String jwtRefreshToken = webServiceCalls.getResult().getString("jwtrefresh");

                            // The JWT pair goes to SessionUtil, whose access-token expiry
                            // MainActivity's timer checks and whose refresh-token expiry decides
                            // auto-login here.
                            SessionUtil.saveAccessToken(jwtAccessToken);
                            SessionUtil.saveRefreshToken(jwtRefreshToken);

                            // The status screen opens only when both show_beame_status is true and
                            // a registration_number is present. Otherwise the main menu opens.
                            if(getIntent().getBooleanExtra("show_beame_status",false) && getIntent().getStringExtra("registration_number")!=null)
                            {
                                Intent action = new Intent(activity, BeameStatusActivity.class);
                                activity.startActivity(action);
                                getLoginActivity().finish();

                            }else {
                                Intent action = new Intent(activity, MainActivity.class);

                                // registration_number and hdr_global are forwarded together, and
                                // only when a registration number arrived.
                                if (getIntent().getStringExtra("registration_number") != null) {
                                    action.putExtra("registration_number", getIntent().getStringExtra("registration_number"));
                                    action.putExtra("hdr_global", getIntent().getStringExtra("hdr_global"));
                                }

                                //add notification booleans if needed
                                if (getIntent().getBooleanExtra("mes_set", false)) {
                                    action.putExtra("mes_set", true);
                                } else if (getIntent().getBooleanExtra("comp_set", false)) {
                                    action.putExtra("comp_set", true);
                                }

                                activity.startActivity(action);
                                getLoginActivity().finish();
                            }
                        } catch (JSONException e) {
                            // This runs when the login response lacks an expected field. The guard
                            // is cleared so the user can try again.
                            mAuthTask = null;
                            showProgress(false);
                            AppUtilities.prepareStringResources();
                            mPasswordView.setError(getString(R.string.error_incorrect_password));
                            mPasswordView.requestFocus();
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // The failure runnable shows the same incorrect-password error on the
                        // password field and focuses it.
                        mAuthTask = null;
                        showProgress(false);
                        AppUtilities.prepareStringResources();
                        mPasswordView.setError(getString(R.string.error_incorrect_password));
                        mPasswordView.requestFocus();
                    }
                }, webServiceCalls);


            } catch (final Exception e) {
                e.printStackTrace();
                // Back on the UI thread, clearing the guard so the user can try again.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAuthTask = null;
                        showProgress(false);
                        // Here the failure came from setting up the call or from AuthManager.login
                        // itself, not from bad credentials, so the raw exception message is shown
                        // in a dialog.
                        DialogHelper.showDialog(activity, "Exception!", e.getMessage(), "Dismiss");
                    }
                });
            }
            return true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
         return doLogin(params);
        }

        @Override
        protected void onCancelled() {
            // Clearing the guard on cancel lets a new attempt start.
            mAuthTask = null;
            showProgress(false);

        }

		/**
		 * Inside the anonymous runnables "this" is the runnable, so this accessor gives them the
		 * outer screen to finish.
		 */
		final LoginActivity getLoginActivity() {
			return LoginActivity.this;
		}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are handed to CallUtils, which owns the permission flow.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The holder is pointed back at this screen on every return to it, since other screens
        // overwrite it in their own lifecycle.
        ActivityHolder.activity = this;
    }
    
}
