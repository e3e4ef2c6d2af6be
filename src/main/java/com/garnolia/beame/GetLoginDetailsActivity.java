/*
 * Collects up to four contact-detail fields and asks the server to send the user their login
 * details, then returns to the login screen once the server answers true. The submit button drives
 * submitLoginDetailsRequest. That method checks the shared ServiceStatusMonitor, validates the
 * fields and logs a stats hit through GetLoginDetailsStatsTask. It then sends the JSON request
 * from a worker thread through RemoteDataLoader.fetchAsync, passing the UI-thread Handler created
 * in onCreate. The static urlStats must be set in onCreate before the stats task runs, and
 * ActivityHolder.activity is pointed at this instance on create and on resume.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import applicationUtilities.AppUtilities;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.fragments.three_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.PushNotificationUtil;

import dialogs.DialogHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;
import app.webservice.ServiceStatusMonitor;

public class GetLoginDetailsActivity extends BaseActivity implements com.garnolia.beame.fragments.ThreeIconsListener {
    /**
     * Created in onCreate on the UI thread; it is handed to fetchAsync and also queues the
     * no-connection alert.
     */
    Handler mHandler;
    /**
     * Static stats endpoint, filled in by onCreate and read by the background stats task.
     */
    public static String urlStats;


    /**
     * Posts form data to the stats URL and reads the response only to complete the exchange. The
     * text is discarded and any exception is swallowed, so a stats failure never reaches the user
     * or stops the request that triggered it.
     */
    private void sendStats(String url, String data)
    {
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.post(url, data);
            httpClient.getResponse();
            httpClient.getResponseText();
        }
        catch(Exception ignored) {
        }
    }

    // UI references.
    private Button submitButton;
    private View mProgressView;
    private View mBuyABeameFormView;

    private Boolean submitFunction = false;
    private Boolean callUsNowFunction = false;
    RelativeLayout progressIndicator;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before the content view is set, so these calls come
        // ahead of setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        AppUtilities.prepareContentView();

        setContentView(R.layout.activity_get_login_details);

        submitButton = (Button) findViewById(R.id.submit_reg);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLoginDetailsRequest();
            }
        });

        activity = this;
        ServiceStatusMonitor mMonitor = ServiceStatusMonitor.getInstance();
        Handler handler = new Handler();
        AppUtilities.prepareViewLookup();
        LinearLayout connError = ((LinearLayout) this.findViewById(R.id.connectionError));
        AppUtilities.prepareViewLookup();
        LinearLayout slowConn = ((LinearLayout) this.findViewById(R.id.slowConnection));
        AppUtilities.prepareViewLookup();
        FrameLayout clicker = ((FrameLayout)this.findViewById(R.id.connectionClicker));
        // Hands the connection-error, slow-connection and clicker views to the shared monitor,
        // together with a handler bound to the UI thread.
        mMonitor.bindLayouts(handler, this, connError, slowConn, clicker);

        urlStats = ApiEndpoints.buildStatsUrl();

        // Static pointer to the current screen; onResume sets it again, so it follows whichever of
        // these activities last came to the front.
        ActivityHolder.activity = this;
    }

    public void onResume() {
        super.onResume();
        ActivityHolder.activity = this;
    }

    public void submitLoginDetailsRequest() {

        // Checked before any field is read; when the monitor reports the server unreachable,
        // nothing is sent and only the alert in the else branch is shown.
        if(ServiceStatusMonitor.getInstance().getReachable()) {
            AppUtilities.prepareViewLookup();
            final String show_contactDetails1 = ((EditText) findViewById(R.id.textInputContactUsBuyABeame1)).getText().toString();
            AppUtilities.prepareViewLookup();
            final String show_contactDetails2 = ((EditText) findViewById(R.id.textInputContactUsBuyABeame2)).getText().toString();
            AppUtilities.prepareViewLookup();
            final String show_contactDetails3 = ((EditText) findViewById(R.id.textInputContactUsBuyABeame3)).getText().toString();
            AppUtilities.prepareViewLookup();
            final String show_contactDetails4 = ((EditText) findViewById(R.id.textInputContactUsBuyABeame4)).getText().toString();

            // At least one of the second and third fields must be non-empty. The first and fourth
            // are optional and are sent as typed, possibly empty.
            if (show_contactDetails2.length() <= 0 && show_contactDetails3.length() <= 0) {
                DialogHelper.showAlert(activity, "Contact Details", "You have to provide us with you cell# or e-mail address", "Ok");
                return;
            }
            // A stats entry is logged for every attempt that passes validation, before the
            // request is sent and whatever its outcome. The task is started on the UI thread.
            GetLoginDetailsStatsTask statsTask = new GetLoginDetailsStatsTask();
            statsTask.execute("Button - Get Login Details");
            // Network work runs on a new thread so the UI thread is not blocked. The field values
            // were read beforehand into finals because views may only be touched on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // retrieve the response from http server
                    final RemoteDataLoader webServiceCalls = new RemoteDataLoader();
                    JSONObject obj = new JSONObject();

                    try {
                        obj.put("contactdetails1", show_contactDetails1);
                        obj.put("contactdetails2", show_contactDetails2);
                        obj.put("contactdetails3", show_contactDetails3);
                        obj.put("contactdetails4", show_contactDetails4);

                    } catch (Exception e) {
                        Log.e("GETLOGINDETAILS", "attemptSendingCallBackBuyABeameRequest error: " + e.getMessage(), e);
                        return;
                    }

                    // The first callback reads the reply through getResult; the second only shows
                    // the failure message.
                    webServiceCalls.fetchAsync(mHandler, ApiEndpoints.buildLoginDetailsUrl(), obj,
                            new Runnable() {
                                public void run() {
                                    try {
                                        String result = webServiceCalls.getResult().getString("result");
                                        // Case-insensitive match, so "True" or "TRUE" also count
                                        // as success. Any other value, such as "false", shows the
                                        // check-your-details message, and a missing result key
                                        // throws JSONException into the technical-error branch.
                                        Boolean b = result.toLowerCase().equals("true");
                                        if (b) {
                                            Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();
                                            // This screen is finished before the login screen
                                            // starts, so pressing back there does not return to
                                            // the request form.
                                            finish();
                                            activity.startActivity(new Intent(activity, LoginActivity.class));
                                        } else {
                                            DialogHelper.showMessage(activity, "Login Details Request", "Check your contact details", "Ok");
                                        }
                                    } catch (JSONException e) {
                                        //error parsing
                                        DialogHelper.showMessage(activity, "Login Details Request", "Technical error has occurred", "Ok");
                                    }
                                }
                            },
                            new Runnable() {
                                public void run() {
                                    DialogHelper.showMessage(activity, "Login Details Request", "Failed, please try again later", "Ok");
                                }
                            }
                    );
                }
            }).start();

        }
        else{
            // Posted through mHandler rather than shown inline, so the alert is queued behind the
            // current click handling.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogHelper.showAlert(activity,
                            "No Connection", "You have poor or no connection, please check your internet connection and try again.",
                            "Ok");
                }
            });
        }
    }

    /**
     * Raw AsyncTask whose single parameter is the page label; it returns nothing and has no
     * onPostExecute, so it only fires the stats post.
     */
    private class GetLoginDetailsStatsTask extends AsyncTask
    {
        protected Object doInBackground(Object [] params)
        {
            // this method will be running on background thread so don't update UI frome here
            final String pagina = (String) params[0];

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            String userName = sharedPref.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();
            // Example: user1 pressing this button gives un=user1&pn=2&ua=Button - Get Login
            // Details&sn= followed by the registration id. Without a stored username, un is the
            // literal default NOT FOUND!.
            String status_msg = "un=" + userName + "&pn=2&ua=" + pagina + "&sn=" + registrationId;
            sendStats(urlStats, status_msg);
            return null;
        }
    }

}
