/*
 * Runs the request-a-quote screen, where the user types contact details and submits them or uses
 * the Report Stolen, Settings and Logout buttons. onCreate wires all four buttons with one shared
 * touch pattern: record the button bounds on press, cancel if the finger slides out, and on
 * release post the action to mHandler. Each action, and opening the screen itself, starts a
 * RequestStatsTask that posts a labelled event to the stats URL held in the static urlStats.
 * Submission checks connectivity and non-empty input, then sends a JSON body from a worker thread
 * and, when the result is true, moves on to BuyBeameActivity.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import applicationUtilities.AppUtilities;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;

import dialogs.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;
import app.webservice.ServiceStatusMonitor;

/**
 * Lets the user send contact details in order to request a quote.
 * It also offers the Report Stolen, Settings and Logout buttons.
 */
public class RequestAquoteActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Handler created on the main thread in onCreate; button actions and the offline alert are
     * posted to it, and it is passed to fetchAsync along with the submit callbacks.
     */
    Handler mHandler;

    /**
     * Per-button cancel flags: one is set when the finger slides off its button during a press, so
     * the next release runs nothing and clears the flag for the following tap.
     */
    private Boolean reportStolenFunction = false;
    private Boolean settingsFunction = false;
    private Boolean logoutFunction = false;
    private Boolean submitFunction = false;
    private View mProgressView;
    private View mInsuranceCertificateFormView;
    private Button mUserEmailView;
    private static String UserEmail;
    Activity activity;
    /**
     * Overlay shown while a quote request is in flight and hidden again by both submit callbacks;
     * it is the same view that mProgressView holds.
     */
    RelativeLayout progressIndicator;
    RemoteDataLoader webServiceCalls;
    /**
     * Stats endpoint URL, set in onCreate before the first RequestStatsTask is started and read by
     * that task on its background thread.
     */
    public static String urlStats;

    /**
     * This function undertakes the functionality for the button Report Stolen.
     * It is used in order to report a stolen vehicle when the button is pressed.
     */
    private void setupReportStolenButton(final Handler mHandler) {
        AppUtilities.getIdResolver();
        // A press counts as a tap only if the finger stays within the button from down to up; the
        // same pattern is repeated for the Logout, Settings and Submit buttons.
        findViewById(R.id.reportStolenButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // The bounds are in the parent's coordinates, so MOVE adds v.getLeft() and
                        // v.getTop() to the view-relative touch position before testing. Returning
                        // true here is what makes the view receive the later MOVE and UP events.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;

                    case MotionEvent.ACTION_UP: {
                        // Only a release that was never dragged out runs the action; posting it to
                        // mHandler runs it after this touch event has been handled.
                        if (!reportStolenFunction) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String[] params = {"Request a Quote - Report Stolen"};
                                    new RequestStatsTask().execute(params);
                                    reportStolenVehicle();
                                }
                            });
                        } else {
                            // A cancelled gesture only clears its flag, so the next press starts
                            // fresh.
                            reportStolenFunction = false;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        // Example: a button at left 10, top 20, right 110, bottom 70 with a move
                        // at x 120, y 5 gives the point 130, 25. Rect.contains excludes the right
                        // edge at 110, so the point is outside and the tap is cancelled.
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            reportStolenFunction = true;
                            return true;
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * Posts postData to requestUrl and reads the response and its text, discarding both; any
     * exception ends the call quietly, so a failed stats post never reaches the caller.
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


    /**
     * This function undertakes the functionality for the button Logout.
     * It is used in order to allow the user to log out from this instance of the application.
     */
    private void setupLogoutButton(final Handler mHandler) {
        AppUtilities.getIdResolver();
        findViewById(R.id.logoutButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;

                    case MotionEvent.ACTION_UP: {
                        if (!logoutFunction) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String[] params = {"Request a Quote - Logout Button"};
                                    new RequestStatsTask().execute(params);
                                    // Same tap pattern as Report Stolen; here the action is the
                                    // logout confirmation.
                                    showLogoutDialog();
                                }
                            });
                        } else {
                            logoutFunction = false;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            logoutFunction = true;
                            return true;
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * This function undertakes the functionality for the button Settings.
     * It is used in order to allow the user to go to the Settings Activity of the application.
     */
    private void setupSettingsButton(final Handler mHandler) {
        AppUtilities.getIdResolver();
        findViewById(R.id.settingsButtonTextButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;

                    case MotionEvent.ACTION_UP: {
                        if (!settingsFunction) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String[] params = {"Request a Quote - Settings Button"};
                                    new RequestStatsTask().execute(params);
                                    // Starts SettingsActivity without finishing this screen, so
                                    // Back returns here.
                                    activity.startActivity(
                                            new Intent(activity,
                                                    SettingsActivity.class)
                                    );
                                }
                            });
                        } else {
                            settingsFunction = false;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            settingsFunction = true;
                            return true;
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * This function undertakes the functionality for the button Submit.
     * It is used in order to send the entered contact details as a quote request.
     */
    private void setupSubmitButton(final Handler mHandler) {
        AppUtilities.getIdResolver();
        findViewById(R.id.requestQuoteRequestButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;

                    case MotionEvent.ACTION_UP: {
                        if (!submitFunction) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String[] params = {"Request a Quote - Submit Button"};
                                    new RequestStatsTask().execute(params);
                                    // This is the quote submission path: submitQuoteRequest sends
                                    // the contact details.
                                    submitQuoteRequest();
                                }
                            });
                        } else {
                            submitFunction = false;
                        }
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            submitFunction = true;
                            return true;
                        }
                    }
                    break;
                }
                return false;
            }
        });
    }

    /**
     * This function is used in order to display
     * a prompt message that the user will be logged out from this instance of the application.
     */
    private void showLogoutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        AppUtilities.getStringResolver();
        dialog.setTitle(getResources().getString(R.string.logout_title));
        AppUtilities.getStringResolver();
        dialog.setMessage(getResources().getString(R.string.are_you_sure));

        dialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

        AppUtilities.getStringResolver();
        // Confirming clears every key in BeameSessionPrefs, so the stored username, auto-login and
        // push flags all reset. commit writes synchronously before the local ACTION_LOGOUT
        // broadcast goes out and this screen finishes.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.Logout), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences settings = getApplicationContext()
                        .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.garnolia.beame.ACTION_LOGOUT"));
                finish();
            }
        });

        AppUtilities.getStringResolver();
        // The negative button has no action of its own; the dialog just closes.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //do nothing
            }
        });

        dialog.show();
    }

    /**
     * Checks reachability first and posts a No Connection alert if offline. An empty field gets an
     * alert and nothing is sent. Otherwise the progress overlay is shown and the request is built
     * and started on a new thread.
     */
    public void submitQuoteRequest() {

        if (ServiceStatusMonitor.getInstance().getReachable()) {
            AppUtilities.getIdResolver();
            EditText contactDetails = (EditText) findViewById(R.id.textInputContactUsBuyABeame);
            final String show_contactDetails = contactDetails.getText().toString();

            // Any non-empty text passes, including text made only of spaces, because the length is
            // taken without trimming.
            if (show_contactDetails.length() > 0) {
                progressIndicator.setVisibility(View.VISIBLE);

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        // The callbacks below read getResult from this same local loader instance.
                        RemoteDataLoader webServiceCalls = new RemoteDataLoader();
                        JSONObject requestBody = new JSONObject();
                        try {
                            // Example: typing call me gives the body
                            // {"buyabeamecontactdetails":"call me"}.
                            requestBody.put("buyabeamecontactdetails", show_contactDetails);
                        } catch (Exception exception) {
                            Log.e("REQUESTQUOTE", "attemptSendingCallBackBuyABeameRequest error: " + exception.getMessage(), exception);
                            return;
                        }

                        webServiceCalls.fetchAsync(mHandler, ApiEndpoints.buildBuyRequestUrl(), requestBody,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Success requires the response's result string,
                                            // lower-cased, to equal true, so TRUE and True also
                                            // pass. A missing result key throws JSONException and
                                            // falls to the technical-error message.
                                            if (webServiceCalls.getResult().getString("result").toLowerCase().equals("true")) {
                                                Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();

                                                // finish comes before starting BuyBeameActivity, but
                                                // the new screen still opens and this one leaves the
                                                // back stack.
                                                finish();
                                                activity.startActivity(
                                                        new Intent(activity,
                                                                BuyBeameActivity.class)
                                                );

                                            } else {
                                                DialogHelper.showMessage(activity, "Buy a Beame Request", "Check your contact details", "Ok");
                                            }
                                        } catch (JSONException e) {
                                            DialogHelper.showMessage(activity, "Buy a Beame Request", "Technical error has occurred", "Ok");
                                        }


                                        // Runs after both the success branch and the rejection
                                        // branch; after a success the screen is already finishing.
                                        progressIndicator.setVisibility(View.GONE);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Failure callback from fetchAsync: shows a retry message
                                        // and hides the overlay.
                                        DialogHelper.showMessage(activity, "Buy a Beame Request", "Failed, please try again later", "Ok");
                                        progressIndicator.setVisibility(View.GONE);
                                    }
                                });

                    }
                }).start();
            } else {
                DialogHelper.showAlert(activity, "Contact Details", "You have to provide us with some contact details", "Ok");
            }

        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlert(activity, "No Connection", "You have poor or no connection, please check your internet connection and try again.", "Ok");
                }
            });
        }

    }


    /**
     * This function undertakes the functionality for reporting a stolen vehicle.
     * It is used in order to place a phone call to the stolen vehicle number kept in the resources.
     */
    public void reportStolenVehicle() {
        AppUtilities.getStringResolver();
        // Passes this screen in both leading arguments, along with the dialog title and the number
        // from R.string.phone_number_stolen.
        CallUtils.placeCall(
                this,
                this,
                "Report Stolen Vehicle",
                this.getResources().getString(R.string.phone_number_stolen));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title removal and full-screen flags are applied before setContentView, because
        // requestWindowFeature must be called before any content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        AppUtilities.getLayoutResolver();
        setContentView(R.layout.activity_request_a_quote);

        AppUtilities.getIdResolver();
        progressIndicator = (RelativeLayout) findViewById(R.id.insuranceCertificateRequest_progress);
        // Stays hidden until a submission starts.
        progressIndicator.setVisibility(View.GONE);

        activity = this;
        // ActivityHolder.activity is set here and again in onResume, so it points at this screen
        // each time it comes back to the foreground.
        ActivityHolder.activity = this;

        setupReportStolenButton(mHandler);
        setupLogoutButton(mHandler);
        setupSettingsButton(mHandler);
        setupSubmitButton(mHandler);

        AppUtilities.getIdResolver();
        mInsuranceCertificateFormView = findViewById(R.id.insuranceCerificateRequest_form);
        AppUtilities.getIdResolver();
        mProgressView = findViewById(R.id.insuranceCertificateRequest_progress);

        ServiceStatusMonitor statusMonitor = ServiceStatusMonitor.getInstance();
        Handler statusHandler = new Handler();
        AppUtilities.getIdResolver();
        LinearLayout connectionError = (LinearLayout) findViewById(R.id.connectionError);
        AppUtilities.getIdResolver();
        LinearLayout slowConnection = (LinearLayout) findViewById(R.id.slowConnection);
        AppUtilities.getIdResolver();
        // Gives the status monitor singleton the connection-error and slow-connection layouts and
        // a clickable frame, with a new main-thread handler; submitQuoteRequest later asks the
        // same singleton whether the service is reachable.
        statusMonitor.bindLayouts(statusHandler, this,
                connectionError,
                slowConnection,
                (FrameLayout) findViewById(R.id.connectionClicker));

        // urlStats is assigned before the opening stats event below, which is the first
        // RequestStatsTask this screen starts.
        urlStats = ApiEndpoints.buildStatsUrl();
        String[] params = new String[1];
        params[0] = "Request a Quote";
        new RequestStatsTask().execute(params);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is forwarded to CallUtils, which reportStolenVehicle uses to
        // place the call.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * This async task reports a user action to the stats endpoint.
     */
    private class RequestStatsTask extends AsyncTask {

        /**
         * Runs on a background thread, so the blocking post in sendRequest stays off the main
         * thread. Because this is a raw AsyncTask, params is an Object array and params[0] is the
         * action label given to execute.
         */
        protected Object doInBackground(Object... params) {
            SharedPreferences settings = getApplicationContext().getSharedPreferences(
                    "BeameSessionPrefs",
                    Context.MODE_PRIVATE);
            String userName = settings.getString(
                    "session_username",
                    "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();

            // Example: username user1 and label Request a Quote give un=user1&pn=2&ua=Request a
            // Quote&sn= followed by the registration id; with no stored username, un is NOT
            // FOUND!.
            String data = "un=" + userName + "&pn=" + 2 + "&ua=" + params[0] + "&sn=" + registrationId;
            sendRequest(urlStats, data);

            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ActivityHolder.activity = this;
    }
}
