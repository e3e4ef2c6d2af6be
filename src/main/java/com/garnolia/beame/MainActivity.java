/*
 * Hosts the main menu reached after login. Four navigation buttons and a settings button open
 * other screens, and each tap also posts a usage line to urlStats through MainStatsTask. onCreate
 * starts a timer that checks once a minute, after a 10 s delay, whether the JWT access token has
 * expired, and if so launches a refresh command. Its outcome arrives in onResult, which saves the
 * new token or clears credentials on an auth error. onCreate also confirms push registration, acts
 * on notification extras forwarded by LoginActivity, may show a pushed message, and fetches the
 * device status into "beame_status". onResume repeats that fetch and closes the screen when no
 * token is stored outside guest mode.
 */
package com.garnolia.beame;

import CustomObjects.SquareButton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garnolia.beame.api.ApiConfig;
import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.fragments.three_icons;
import com.garnolia.beame.model.AccessToken;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.beame.views.BeameInfoActivity;
import com.garnolia.beame.views.BeameProtectActivity;
import com.garnolia.beame.views.MoreExcitingStuffActivity;
import com.garnolia.beame.views.YourDeviceActivity;
import com.garnolia.framework.dialog.InfoDialog;
import com.garnolia.framework.rest.CommandResult;
import com.garnolia.framework.services.ResultCallback;
import com.garnolia.framework.services.ServiceLauncher;
import com.garnolia.framework.util.PushNotificationUtil;
import com.garnolia.framework.util.SessionUtil;
import com.garnolia.framework.util.CallUtils;

import applicationUtilities.AppUtilities;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Main activity
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, com.garnolia.beame.fragments.ThreeIconsListener, ResultCallback {
    /**
     * The command key passed to ServiceLauncher.start, matched in onResult to pick out the refresh
     * result among any others delivered there.
     */
    private String JWT_ACCESS_REFRESH_CALL = "JWT_ACCESS_REFRESH_CALL";
    SquareButton fadeInSettingsCustomObject;
    ImageView fadeInReportStolenImageView;
    TextView fadeInReportStolenTextView;

    SquareButton fadeInLogoutCustomObject;

    ImageView flyInInsuranceCertificateImageView;
    TextView flyInInsuranceCertificateTextView;

    ImageView flyInBeameStatusImageView;
    TextView flyInBeameStatusTextView;

    ImageView flyInContactUsImageView;
    TextView flyInContactUsTextView;
    /**
     * Set to this in onCreate and used as the intent context inside click listeners, where "this"
     * is the listener.
     */
    Activity activity;
    /**
     * Holds the status URL most recently built by updateUrl.
     */
    public static String url;

    private Boolean unitStatusFunction = false;
    private Boolean insuranceRequestFunction = false;
    private Boolean contactUsFunction = false;
    private Boolean reportStolenFunction = false;
    private Boolean settingsFunction = false;
    private Boolean logoutFunction = false;
    private Boolean competitionsFunction = false;
    private Boolean competitionsFunction2 = false;
    private Boolean valueAddedServicesFunction = false;
    private Boolean moreExcitingStuffFunction = false;

    /**
     * Stores the raw status JSON text. It is called from updateUrl's worker thread, and commit
     * writes synchronously there.
     */
    private void saveBeameStatus(String beameStatus){
        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();

        editor.putString("beame_status",beameStatus);

        editor.commit();
    }

    /**
     * Posts the form-encoded text and discards the response. Any exception is swallowed, so stats
     * never affect the menu.
     */
    private void sendStats(String url, String textToLog) {
        try {
            HttpClient httpc = new HttpClient();
            httpc.post(url, textToLog);
            httpc.getResponse();
            httpc.getResponseText();
        } catch (Exception e) {
            // Stats failures are ignored.
        }

    }

    /**
     * Separate from LoginActivity.urlStats. It is set in onCreate just before the first
     * MainStatsTask runs.
     */
    public static String urlStats;
    private class MainStatsTask extends AsyncTask<Object, Void, String> {
        protected String doInBackground(Object... args) {
            String textToLog =(String) args [0];
            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

            String un = sharedpreferences.getString("session_username", "NOT FOUND!"); //username
            String registrationId = PushNotificationUtil.getRegistrationId();

            // For example, user "ann" and label "Main Menu" give "un=ann&pn=2&ua=Main Menu&sn="
            // followed by the push registration id, or "un=NOT FOUND!..." when no username is
            // stored.
            String arg = "un="+un+"&pn=2"+ "&ua=" +textToLog+ "&sn="+registrationId;

            sendStats (urlStats, arg);
            return null;
        }
    }

    /**
     * Outer reference used inside the timer's nested runnables, where "this" is the inner object.
     * ServiceLauncher receives it both as context and as the ResultCallback.
     */
    private MainActivity me;

    /**
     * The status URL carries the stored session token, or "NOT FOUND!" when none is stored. The
     * fetch runs on its own thread, as network calls may not run on the UI thread; a failure
     * leaves the previous beame_status in place.
     */
    private void updateUrl() {

        url = ApiEndpoints.buildBeameStatusUrl(getSessionToken());

        // A final local copy, so the worker thread fetches the URL built in this call even if a
        // later call replaces the static url first.
        final String statusUrl = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = RemoteDataLoader.fetchJson(statusUrl);
                    saveBeameStatus(jObj.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Looked up in onCreate before setupNavigationButtons attaches listeners, which would
     * otherwise hit null views.
     */
    private ImageButton mInfoButton, mDeviceButton, mProtectButton, mExcitingButton;

    /**
     * Each listener starts its target screen first and then logs the tap in the background.
     */
    private void setupNavigationButtons(){

        mInfoButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent action = new Intent(activity, BeameInfoActivity.class);

                activity.startActivity(action);

                new MainStatsTask().execute("Navigation - Beame Info Button");

            }
        });

        mDeviceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent action = new Intent(activity, YourDeviceActivity.class);

                activity.startActivity(action);

                new MainStatsTask().execute("Navigation - Your Device Button");

            }
        });

        mProtectButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent action = new Intent(activity, BeameProtectActivity.class);

                activity.startActivity(action);

                new MainStatsTask().execute("Navigation - Beame Protect Button");

            }
        });

        mExcitingButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent action = new Intent(activity, MoreExcitingStuffActivity.class);

                activity.startActivity(action);

                new MainStatsTask().execute("Navigation - More Exciting Stuff");

            }
        });

    }


    /**
     * mes_set is checked first, so when both flags are set only More Exciting Stuff opens.
     */
    private void handleNotificationExtras(){
        if(getIntent().getBooleanExtra("mes_set", false)){
            openMoreExcitingStuff();
        } else if (getIntent().getBooleanExtra("comp_set", false)){
            openCompetitions();
        }
    }

    /**
     * ShowGM defaults to true in the check, so an intent without it still shows the dialog
     * whenever extras are present. The "extra" JSON must carry "hdr" and the bundle a "message". A
     * parse failure or missing key is printed and no dialog appears.
     */
    private void showGeneralMessageFromPush(){
        Log.wtf("Push Received: ", "Handle extras call");
        Log.wtf("getBooleanExtra: ", "" + getIntent().getBooleanExtra("ShowGM", false));
        if(getIntent().getBooleanExtra("ShowGM", true)){
            Log.wtf("Push Received: ", "got to ShowGM");
            if(getIntent().getBundleExtra("extras") != null){
                Log.wtf("Push Received: ", "got to extras");
                Bundle extras = getIntent().getBundleExtra("extras");
                String extra_string = (String) extras.get("extra");

                try {
                    JSONObject extra = new JSONObject(extra_string);
                    final InfoDialog generalMessageDialog = new InfoDialog(extra.getString("hdr"),
                            extras.getString("message"), ActivityHolder.activity);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            generalMessageDialog.show();
                            Log.wtf("Push Received: \"", "Show dialog call");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * In guest mode, settings are not opened: the tap is logged under a guest label and a toast is
     * shown instead.
     */
    private void openSettings() {

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        Boolean guestMode = sharedpreferences.getBoolean("session_guestMode", false);

        if(guestMode){
            // If guest mode, log and do not show settings
            new MainStatsTask().execute("Navigation - Guest Settings Button");
            Toast.makeText(activity,"Shows Settings", Toast.LENGTH_SHORT).show();

        } else {

            new MainStatsTask().execute("Navigation - Settings Button");
            Intent action = new Intent(activity, SettingsActivity.class);

            activity.startActivity(action);

        }

    }

    /**
     * The page URL comes from a string resource and opens in WebViewActivity. Any exception, such
     * as no matching activity, becomes a toast.
     */
    private void openCompetitions(){

        try {

            Intent intent = new Intent(this, WebViewActivity.class);
            AppUtilities.prepareStringResources();
            intent.putExtra("urlToLoad", getResources().getString(R.string.CompetitionsWebSite));
            intent.putExtra("title", "Competitions");
            startActivity(intent);

        }catch (Exception ex){

            Toast.makeText(getApplicationContext(), "Sorry, we cannot open this request for you.", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Same flow as openCompetitions, with the More Exciting Stuff URL and title.
     */
    private void openMoreExcitingStuff(){

        try {

            Intent intent = new Intent(this, WebViewActivity.class);
            AppUtilities.prepareStringResources();
            intent.putExtra("urlToLoad", getResources().getString(R.string.MoreExcitingStuffWebSite));
            intent.putExtra("title", "More Exciting Stuff");
            startActivity(intent);

        }catch (Exception ex){

            Toast.makeText(getApplicationContext(), "Sorry, we cannot open this request for you.", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Runs on every creation of this activity, on its own thread as it calls the network. Success
     * sets session_registeredForPns. A failure is only logged and leaves the stored flag as it
     * was. A missing username is sent as "".
     */
    private void confirmPnsRegistration(){

        final SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        // The editor is created here and used on the worker thread. Nothing is put unless success
        // is true, so on failure the stored flag is left as it was.
        final SharedPreferences.Editor editor = sharedpreferences.edit();

        new Thread(new Runnable() {
            @Override
            public void run() {
                //connect to api for Registering...
                try {

                    String url = ApiEndpoints.buildConfirmRegistrationUrl();

                    JSONObject bodyArguments = new JSONObject();
                    bodyArguments.put("username", sharedpreferences.getString("session_username", ""));
                    bodyArguments.put("serialno", Build.SERIAL);

                    bodyArguments.put("applicationId", getResources().getString(R.string.APP_ID));

                    JSONObject jsonResponse = RemoteDataLoader.postJson(url, bodyArguments);
                    // A response without "success" throws and is logged by the catch below.
                    boolean success = jsonResponse.getBoolean("success");

                    if(success) {
                        editor.putBoolean("session_registeredForPns", true);
                        editor.commit();
                    }

                } catch (Exception e){
                    Log.wtf("Exception confirming registration", "" + e.getMessage() );
                }
            }
        }).start();
    }

    /**
     * Owned by this screen: replaced by startJwtRefreshTimer and cancelled in onDestroy.
     */
    private Timer jwtRefreshTimer;

    /**
     * Cancels any earlier timer so only one runs. The first check fires 10 000 ms after start and
     * then every 60 000 ms, so a timer started at 0 s checks at 10 s, 70 s, 130 s and so on.
     * TimerTask runs on the timer's own thread, so each tick posts to the UI thread before
     * checking expiry and launching the refresh.
     */
    private void startJwtRefreshTimer() {
        if (jwtRefreshTimer != null) {
            jwtRefreshTimer.cancel();
        }
        jwtRefreshTimer = new Timer();
        jwtRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SessionUtil.isAccessTokenExpired()) {
                            ServiceLauncher.start(me, new ApiConfig(), me, JWT_ACCESS_REFRESH_CALL);
                        }
                    }
                });
            }
        }, 10000, 60000);
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        // Only results carrying both a CommandResult and a command key equal to
        // JWT_ACCESS_REFRESH_CALL are handled. Anything else is ignored.
        if (resultData.containsKey(CommandResult.COMMAND_RESULT)) {
            if (resultData.containsKey(CommandResult.COMMAND_KEY)) {
                if (resultData.getString(CommandResult.COMMAND_KEY).equals(JWT_ACCESS_REFRESH_CALL)) {
                    CommandResult commandResult = (CommandResult) resultData.getSerializable(CommandResult.COMMAND_RESULT);
                    // Success stores the new access token and an auth error clears credentials.
                    // Any other failure changes nothing, so the next tick launches the refresh
                    // again while the token is still expired.
                    if (commandResult.isSuccess()) {
                        AccessToken accessToken = (AccessToken) commandResult.getResultObject();
                        SessionUtil.saveAccessToken(accessToken.getJwtAccessToken());
                    } else if (commandResult.isAuthError()) {
                        Log.d("MainActivity","Auto-logging out (by clearing SessionUtil as that's all we can do) since Jwt Refresh token no longer authorized");
                        SessionUtil.clearCredentials();
                    }
                }
            }
        }
    }

    /**
     * Returns "NOT FOUND!" when no token is stored. That value then goes into the status URL.
     */
    protected String getSessionToken() {

        SharedPreferences t_sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        String curClientTokenParam = t_sharedpreferences.getString("session_token", "NOT FOUND!");

        return  curClientTokenParam;
    }


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The title removal and fullscreen flags are set before super.onCreate and setContentView,
        // since window features must precede content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        AppUtilities.prepareLayoutResources();
        setContentView(R.layout.activity_main);

        // Set before startJwtRefreshTimer, whose runnables pass it to ServiceLauncher.
        me = this;

        // The settings button lives in the customActionBar layout and is made visible on this
        // screen.
        ImageButton settings = (ImageButton) ((RelativeLayout) findViewById(R.id.customActionBar)).findViewById(R.id.settings_button);
        settings.setVisibility(View.VISIBLE);
        settings.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                openSettings();

            }
        });

        mInfoButton = (ImageButton) findViewById(R.id.info_button);
        mDeviceButton = (ImageButton) findViewById(R.id.device_button);
        mProtectButton = (ImageButton) findViewById(R.id.protect_button);
        mExcitingButton = (ImageButton) findViewById(R.id.exciting_button);

        activity=this;
        ActivityHolder.activity = this;

        // Must be set before the MainStatsTask on the next line reads it.
        urlStats = ApiEndpoints.buildStatsUrl();

        new MainStatsTask().execute("Main Menu");

        Handler mHandler = new Handler();

        // In this order, handleNotificationExtras may open a web page before the navigation
        // buttons are wired. Because those starts are queued, this screen still finishes creating
        // first.
        startJwtRefreshTimer();
        confirmPnsRegistration();
        handleNotificationExtras();
        setupNavigationButtons();

        showGeneralMessageFromPush();

        // Errors inside the fetch thread are caught there. This catch covers building the URL or
        // starting the thread.
        try {
            updateUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        // The refresh timer lives as long as this screen.
        if (jwtRefreshTimer != null) {
            // Cancelling stops further ticks, so no refresh is launched for a destroyed screen.
            jwtRefreshTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

        String curClientTokenParam = sharedpreferences.getString("session_token", "NOT FOUND!");
        Boolean guestMode = sharedpreferences.getBoolean("session_guestMode", false);

        // When no token is stored, getString hands back the same default literal, so the test
        // holds and a non-guest user is sent out of the menu.
        if(curClientTokenParam == "NOT FOUND!" && !guestMode){
            finish();
        }

        try{
            // The status is fetched again on every return to the menu, so beame_status follows the
            // latest server value.
            updateUrl();
        }catch(Exception e){
            e.printStackTrace();
        }

        // The holder is pointed back at this screen, since screens opened from the menu replace
        // it.
        ActivityHolder.activity = this;

    }


}
