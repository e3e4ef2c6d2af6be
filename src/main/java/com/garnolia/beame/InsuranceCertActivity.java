/*
 * Lets a user pick one or more of their vehicles and ask the server to email an insurance
 * certificate for each to a given address. On create, it clears the static selection state and
 * prefills the email. A LoadStatusTask then reads the cached vehicle status or fetches it, and
 * populateVehicles builds the "regno (tuc)" labels and the matching checkSelected flags on the UI
 * thread. The submit button's touch listener refuses to act while no flag is set and otherwise
 * calls submitCertificateRequest. That method validates the address and sends one request per
 * stored vehicle, each on its own thread, while guests skip the network and are told the request
 * was sent.
 */
package com.garnolia.beame;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import adapters.VehicleListAdapter;

import applicationUtilities.AppUtilities;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;

import CustomObjects.VehicleStore;

import dialogs.DialogHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;
import app.webservice.ServiceStatusMonitor;

public class InsuranceCertActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, com.garnolia.beame.fragments.FourIconsListener {
    Handler mHandler;
    Activity activity;
    /**
     * Vehicle status endpoint, built from the session token in onCreate and rebuilt by loadStatus
     * when it has to fetch.
     */
    public static String url;
    public static String urlStats;
    private static String UserEmail;
    private Button mUserEmailView;
    private ProgressBar mProgressBar;

    private Boolean reportStolenFunction = false;
    private Boolean settingsFunction = false;
    private Boolean logoutFunction = false;
    /**
     * Set when a press on the submit button drags outside its bounds; the next ACTION_UP then
     * clears it instead of submitting.
     */
    private Boolean submitFunction = false;

    private PopupWindow pw;
    /**
     * Labels shown in the drop-down, one per vehicle in server order; checkSelected is indexed the
     * same way.
     */
    final ArrayList<String> tempList = new ArrayList<>();
    /**
     * Static, so it outlives this instance. reset() empties it on create, so its length is zero
     * until populateVehicles runs, and during that time submit is refused.
     */
    public static boolean[] checkSelected;
    /**
     * Flipped by each tap on the vehicles text view, alternating between the two texts it shows.
     */
    private boolean expanded;
    private View mProgressView;
    private View mInsuranceCertificateFormView;
    RelativeLayout progressIndicator;

    /**
     * Uses a touch listener rather than a click listener so a press that slides off the button can
     * be cancelled. ACTION_DOWN records the bounds, ACTION_MOVE flags a drag outside them, and
     * ACTION_UP submits only if no such flag was raised.
     */
    private void setupSubmitButton(final Handler mHandler)
    {

        AppUtilities.prepareViewLookup();
        findViewById(R.id.insurancecertrequestButton).setOnTouchListener(new View.OnTouchListener() {
            private Rect rect; // Variable to store button's bounds

            @Override
            public boolean onTouch(View v, MotionEvent event) {


                // Counted on every touch event, so with nothing selected each event shows the
                // toast and returns false. A false on ACTION_DOWN means the rest of that gesture
                // is not delivered here.
                int numCheckSelected = 0;
                for (int i = 0; i < checkSelected.length; i++) {
                    Boolean selected = checkSelected[i];
                    if (selected) {
                        numCheckSelected++;
                    }
                }
                //if nothing has been selected
                if (numCheckSelected == 0) {

                    Toast.makeText(activity, "Please select a vehicle", Toast.LENGTH_SHORT).show();
                    return false;
                }


                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Bounds are in the parent's coordinates; returning true claims the
                        // gesture so the MOVE and UP events follow.
                        rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (!submitFunction) {
                            // Guest mode is read from the stored session flag at release time. A
                            // guest gets the success toast and the screen closes with no request
                            // sent.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
                                    Boolean isGuestLoggedIn = Boolean.valueOf(sharedPref.getBoolean("session_guestMode", false));
                                   if(!isGuestLoggedIn) {
                                        submitCertificateRequest();
                                    }else{
                                       Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();
                                       finish();
                                    }
                                }
                            });
                        } else {
                            // A cancelled press uses up the flag here, so the next press starts
                            // clean.
                            submitFunction = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Event coordinates are relative to the view, so adding its left and top
                        // puts them in the same frame as rect. Example: a button spanning x 100 to
                        // 300 touched at x 250 gives 350, which is outside, so the press is
                        // cancelled.
                        if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            submitFunction = true;
                            return true;
                        }
                        break; // Do nothing
                }
                return false;
            }

        });
    }

    private final static String TAG_WRAPPER = "beamestatuses";
    private final static String TAG_REGNO = "regno";
    private final static String TAG_TUC = "tuc";

    /**
     * Runs on the LoadStatusTask thread. A status string cached under beame_status is used as is;
     * otherwise the status is fetched from the endpoint built from the current token. Any
     * exception is dropped, populateVehicles never runs, and the list stays empty.
     */
    private void loadStatus(String url)
    {
        try {
            // retrieve SharedPreferences object

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            String restoredStatus = sharedPref.getString("beame_status", "NOT FOUND!");



            if (restoredStatus == "NOT FOUND!") {
                InsuranceCertActivity.url = ApiEndpoints.buildBeameStatusUrl(getToken());
                JSONObject json = RemoteDataLoader.fetchJson(InsuranceCertActivity.url);
                String responseText = "";
                // A fetched JSON object is turned back into text, so cached and fetched statuses
                // reach populateVehicles in the same form.
                if (JSONObject.NULL != json) {
                    responseText = json.toString();
                }
                restoredStatus = responseText;
            }
            // The list and its views belong to the UI thread.
            final String status = restoredStatus;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    populateVehicles(status);
                }
            });
    } catch(Exception ignored){
    }
}

    /**
     * Posts the stats form and passes the reply text to populateVehicles. A reply that is not a
     * JSON object holding a beamestatuses array ends in that method's JSONException catch; any
     * other exception here is swallowed.
     */
    private void sendStats(String url, String data)
    {
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.post(url, data);
            httpClient.getResponse();
            String responseText = httpClient.getResponseText();

            populateVehicles(responseText);

        }
        catch(Exception ignored) {
        }
    }
    /**
     * Runs loadStatus off the UI thread; started at the end of onCreate with no parameters.
     */
    private class LoadStatusTask extends AsyncTask {
        protected Object doInBackground(Object[] params) {
            // this method will be running on background thread so don't update UI frome here
            InsuranceCertActivity.this.loadStatus(InsuranceCertActivity.url);
            return null;
        }
    }
    /**
     * Fire-and-forget stats post whose single parameter is the page label.
     */
    private class SendStatsTask extends AsyncTask
    {
        protected Object doInBackground(Object [] params)
        {
            // this method will be running on background thread so don't update UI frome here
            final String pagina = (String) params[0];

            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            String userName = sharedPref.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();
            // The fields are joined with & as raw text. For example, submitting gives ua=Button -
            // Submit for Certification, and a missing username gives un=NOT FOUND!.
            String status_msg = "un=" + userName + "&pn=2&ua=" + pagina + "&sn=" + registrationId;
            InsuranceCertActivity.this.sendStats(InsuranceCertActivity.urlStats, status_msg);
            return null;
        }
    }

    /**
     * Builds a new PopupWindow each time the drop-down button is pressed, replaces the reference
     * in pw and shows it anchored under that button.
     */
    private void showVehicleDropDown(ArrayList<String> strings, final TextView tv) {
        /* Inflate the layout of popup window */
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pop_up_window,(ViewGroup)findViewById(R.id.PopUpView));

        /* Instantiate PopupWindow */
        Button bt = (Button)findViewById(R.id.DropDownListCreate);

        pw = new PopupWindow(layout,
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, true);
        pw.setBackgroundDrawable(new BitmapDrawable(getResources(), ""));
        pw.setTouchable(true);
        // Outside touches are delivered to the interceptor below, which dismisses the popup on
        // ACTION_OUTSIDE and consumes that event.
        pw.setOutsideTouchable(true);
        pw.setHeight(ActionBar.LayoutParams.WRAP_CONTENT);

        pw.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    pw.dismiss();
                    return true;
                }
                return false;
            }
        });

        /* Instantiate popup window contents */
        pw.setContentView(layout);

        /* Show popupwindow on button press */
        pw.showAsDropDown(bt);

        /* Get ListView from the inflated layout */
        ListView list = (ListView) layout.findViewById(R.id.DropDownListDropDownList);
        VehicleListAdapter adapter = new VehicleListAdapter(this, strings, tv);

        list.setAdapter(adapter);

    }

    /**
     * Parses the status JSON, appends one label per entry to tempList and wires the drop-down
     * button and text view. Example: {"beamestatuses":[{"regno":"ABC123","tuc":"4567"}]} adds
     * "ABC123 (4567)", and a missing regno or tuc becomes an empty string through optString.
     * Malformed JSON or a missing array is printed and sets no listeners.
     */
    private void populateVehicles(String responseText)
    {
        JSONArray statuses = null;
        try {
            JSONObject result = new JSONObject(responseText);
            statuses = result.getJSONArray(TAG_WRAPPER);
            for (int i = 0; i < statuses.length(); i++) {

                JSONObject v = (JSONObject) statuses.get(i);
                String regNo = v.optString(TAG_REGNO);
                String tuc = v.optString(TAG_TUC);

                String data = regNo + " (" + tuc + ")" ;

                tempList.add(data);
            }

            //check selected or not
            checkSelected = new boolean[tempList.size()];
            for (int i = 0; i < checkSelected.length; i++) {
                checkSelected[i] = false;
            }

            final TextView tv = (TextView)findViewById(R.id.vehicles_text);
            Button bt = (Button)findViewById(R.id.DropDownListCreate);

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVehicleDropDown(tempList, tv);
                }
            });
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap lists each selected label followed by ", ". With entries 0 and
                    // 2 selected out of "A (1)", "B (2)" and "C (3)", the text becomes "A (1), C
                    // (3), ", and with none selected it is left as it was. The next tap shows
                    // VehicleListAdapter.getSelectedText() instead.
                    if(!expanded) {
                        //open up list of vehicles

                        String tempData = "";
                        Boolean gotItem = false;
                        for (int i = 0; i < tempList.size(); i++) {
                            if (checkSelected[i]) {
                                String s = tempList.get(i);
                                s = s + ", ";
                                tempData+=s;
                                gotItem=true;
                            }

                        }

                        if(gotItem==true){
                            tv.setText(tempData);

                        }
                        expanded=true;

                    }
                    else{
                        tv.setText(VehicleListAdapter.getSelectedText());

                        expanded=false;

                    }

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Clears the static selection state shared with VehicleListAdapter and VehicleStore, which
     * would otherwise carry over from an earlier visit to this screen.
     */
    private void reset() {

        checkSelected = new boolean[0];
        tempList.clear();
        VehicleStore.clear();

        VehicleListAdapter.setSelectedCount(0);
    }

    /**
     * Full match against Android's built-in address pattern; an empty field does not match.
     */
    boolean isValidEmail(CharSequence target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Logs a stats hit, then either completes at once for guests or validates the address and
     * fires one certificate request for each entry in VehicleStore.
     */
    public void submitCertificateRequest() {

        Log.wtf("JaneSample", "Store values total records : " + VehicleStore.getValues().length);

        SendStatsTask sendStatsTask = new SendStatsTask();
        // Sent before the guest check and before validation, so a hit is logged for every call,
        // including ones that then fail the email check.
        sendStatsTask.execute("Button - Submit for Certification");

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        Boolean isGuestLoggedIn = Boolean.valueOf(sharedPref.getBoolean("session_guestMode", false));
        if(isGuestLoggedIn){
            Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();
            finish();
            activity.startActivity(new Intent(activity, MainActivity.class));
        }else {

            if(ServiceStatusMonitor.getInstance().getReachable()) {
                AppUtilities.prepareViewLookup();
                final String show_customer_info = ((EditText) findViewById(R.id.textInputCert)).getText().toString();

                String token = sharedPref.getString("session_token", "NOT FOUND!");
                sharedPref.getString("session_matrixclientid", "NOT FOUND!");
                final String show_token = token;

                // An invalid address shows the dialog and no certificate request is made.
                if (!isValidEmail(show_customer_info)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(InsuranceCertActivity.this).create();
                    alertDialog.setTitle("Invalid Email");
                    alertDialog.setMessage("Please input a valid email address");
                    alertDialog.setIcon(R.drawable.abc_ic_clear_material);
                    alertDialog.show();
                    return;
                }

                // One request per stored value, each on its own thread with its own
                // RemoteDataLoader. Replies can therefore arrive in any order, and each can show
                // its own dialog.
                for (int i = 0; i < VehicleStore.getValues().length; i++) {
                    int leftBracket = VehicleStore.getValues()[i].indexOf("(");
                    int rightBracket = VehicleStore.getValues()[i].indexOf(")");

                    // The unit number comes from between the brackets. For "ABC123 (4567)",
                    // leftBracket is 7 and rightBracket is 12, so substring gives "(4567", and the
                    // regex keeps only digits and dots, giving "4567".
                    String justTheNumber = VehicleStore.getValues()[i].substring(leftBracket, rightBracket);
                    justTheNumber = justTheNumber.replaceAll("[^\\d.]", "");
                    final String show_unitDetails = justTheNumber;

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // retrieve the response from http server
                            final RemoteDataLoader webServiceCalls = new RemoteDataLoader();
                            JSONObject obj = new JSONObject();

                            try {
                                obj.put("insurancemailadress", show_customer_info);
                                obj.put("unitnumber", show_unitDetails);

                            } catch (Exception e) {
                                Log.e("DBINSURANCECERT", "attemptSendingCallBackBuyABeameRequest error: " + e.getMessage(), e);
                                return;
                            }

                            webServiceCalls.fetchAsync(mHandler, ApiEndpoints.buildInsuranceCertificateUrl(show_token), obj,
                                    new Runnable() {
                                        public void run() {
                                            try {
                                                // A missing key throws JSONException and shows the
                                                // technical-error message; the value counts as
                                                // success only if it equals "true" ignoring case.
                                                String result = webServiceCalls.getResult().getString("PostInsuranceCertificateRequestIndividually2Result");
                                                Boolean b = result.toLowerCase().equals("true");
                                                if (b) {
                                                    // One main screen, however many units succeed.
                                                    activity.startActivity(new Intent(activity, MainActivity.class)
                                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                                } else {
                                                    // The dialog is skipped once the activity is
                                                    // finishing, since that screen is going away.
                                                    if (!activity.isFinishing()) {
                                                        DialogHelper.showMessage(activity, "Insurance Certificate Request", "Please call customer care", "ok");
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                //error parsing
                                                DialogHelper.showMessage(activity, "Insurance Certificate Request", "Technical error has occurred", "ok");
                                            }
                                        }
                                    },
                                    new Runnable() {
                                        public void run() {
                                            DialogHelper.showMessage(activity, "Insurance Certificate Request", "Failed, please try again later", "ok");
                                        }
                                    }
                            );
                        }
                    }).start();
                }

                // Shown as soon as the threads are started, before any server reply; a later
                // failure still appears as its own dialog.
                Toast.makeText(activity, "Request sent successfully", Toast.LENGTH_SHORT).show();
            }
            else{
                // When the monitor reports no connection, only this alert is shown and no request
                // is sent.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showAlert(activity,
                                "No Connection", "Please check your connection, we are unable to connect to the server at this time.",
                                "Ok");
                    }
                });
            }
        }
    }

    /**
     * Guests get the address saved under session_email_guest, and the field is made non-focusable
     * so it cannot be edited. Other users get session_email, and either falls back to an empty
     * string. The guest branch looks up the field, so this must run after setContentView.
     */
    protected String getUserEmail() {

        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        Boolean isGuestLoggedIn = Boolean.valueOf(sharedPref.getBoolean("session_guestMode", false));
        if(!isGuestLoggedIn) {
            String userEmail = sharedPref.getString("session_email", "");
            return userEmail;
        }
        else{
            String userEmail = sharedPref.getString("session_email_guest", "");
            AppUtilities.prepareViewLookup();
            ((EditText) findViewById(R.id.textInputCert)).setFocusable(false);
            return userEmail;
        }
    }

    /**
     * Closes the screen directly without calling the superclass.
     */
    public void onBackPressed() {
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        setContentView(R.layout.activity_insurance);

        activity = this;
        ActivityHolder.activity = this;

        // The listener is attached before reset(), but reset runs before any touch can arrive. So
        // checkSelected is a zero-length array, not null, when the button is first pressed.
        setupSubmitButton(mHandler);
        reset();

        // getUserEmail returns an empty string rather than null when nothing is stored, so
        // lowercasing it below is always possible.
        UserEmail = getUserEmail();
        AppUtilities.prepareViewLookup();
        ((EditText) findViewById(R.id.textInputCert)).setText(UserEmail.toLowerCase());

        AppUtilities.prepareViewLookup();
        mInsuranceCertificateFormView = findViewById(R.id.insuranceCerificateRequest_form);
        AppUtilities.prepareViewLookup();
        mProgressView = findViewById(R.id.insuranceCertificateRequest_progress);

        ServiceStatusMonitor mMonitor = ServiceStatusMonitor.getInstance();
        Handler handler = new Handler();
        AppUtilities.prepareViewLookup();
        LinearLayout connError = ((LinearLayout) this.findViewById(R.id.connectionError));
        AppUtilities.prepareViewLookup();
        LinearLayout slowConn = ((LinearLayout) this.findViewById(R.id.slowConnection));
        AppUtilities.prepareViewLookup();
        FrameLayout clicker = ((FrameLayout)this.findViewById(R.id.connectionClicker));
        mMonitor.bindLayouts(handler, this, connError, slowConn, clicker);

        // getToken returns the text NOT FOUND! when no token is stored, and that text is what goes
        // into the URL builder.
        url = ApiEndpoints.buildBeameStatusUrl(getToken());
        urlStats = ApiEndpoints.buildStatsUrl();

        // Started last, after the views and both URLs are set, because loadStatus and
        // populateVehicles rely on them.
        LoadStatusTask loadStatusTask = new LoadStatusTask();
        loadStatusTask.execute();
    }

    protected String getToken()
    {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        String sessionToken = sharedPref.getString("session_token", "NOT FOUND!");
        return sessionToken;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults){
        // Permission results are forwarded unchanged to CallUtils.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onResume() {
        super.onResume();
        // Re-pointed on resume so the static holder refers to this screen again when the user
        // comes back to it.
        ActivityHolder.activity = this;
    }
    }
