/*
 * Shows a list of vehicle units with a battery icon and a unit-status icon for each. onCreate
 * starts LoadStatusTask, which reads the status JSON either from the cached "beame_status"
 * preference or from a url built from the session token. The task turns each entry of the
 * "beamestatuses" array into a VehicleStatus, appends it to beamelist, and then binds a
 * StatusAdapter over that same list on the UI thread. Alongside this, SendStatsTask posts a
 * page-view record to the stats url. Both tasks read the "BeameSessionPrefs" preferences file, and
 * the activity registers itself in ActivityHolder on create and on resume.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.base.VehicleStatus;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.PushNotificationUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeameStatusActivity extends BaseActivity implements com.garnolia.beame.fragments.FourIconsListener {

    /**
     * JSON keys read by LoadStatusTask: the top-level array name, and for each entry the
     * registration, unit code, battery status and unit status.
     */
    private static final String TAG_BEAMESTATUSES = "beamestatuses";
    private static final String TAG_REGNO = "regno";
    private static final String TAG_TUC = "tuc";
    private static final String TAG_BATTERYSTATUS = "batterystatus";
    private static final String TAG_BEAMESTATUS = "beamestatus";
    /**
     * Overwritten on every load with the url for the current session token; urlStats is assigned
     * in onCreate and read later on a background thread.
     */
    public static String url;
    public static String urlStats;
    Activity activity;
    RelativeLayout progressIndicator;
    Handler mHandler;
    /**
     * Shared by LoadStatusTask, which appends to it, and StatusAdapter, which reads from it; it is
     * created with the activity, so the adapter never receives null.
     */
    private ArrayList<VehicleStatus> beamelist;


    public BeameStatusActivity() {
        beamelist = new ArrayList<VehicleStatus>();
    }

    private void prepare()
    {
    }

    /**
     * Posts the form-encoded parameter to the stats url and reads the response only to complete
     * the exchange. The response text is discarded and any exception is caught and dropped, so a
     * failed stats post never reaches the caller. It runs on the calling task's background thread.
     */
    private void sendStats(String urlStats, String parameter) {
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.post(urlStats, parameter);
            httpClient.getResponse();
            httpClient.getResponseText();
        } catch (Exception e) {
        }
    }

    /**
     * The adapter draws its rows from beamelist, which is the same list the load task filled and
     * returned.
     */
    public void showStatuses(final ArrayList<VehicleStatus> result) {
        final BeameStatusActivity.StatusAdapter adapter = new BeameStatusActivity.StatusAdapter();
        ListView statuses = (ListView) findViewById(android.R.id.list);
        statuses.setAdapter(adapter);
    }

    /**
     * Returns the stored session token, or the literal "NOT FOUND!" when none was saved; that
     * value is then built into the status url.
     */
    protected String getSessionToken() {
        String sessionToken;

        SharedPreferences sharedpreferences;


        sharedpreferences = getApplicationContext().getSharedPreferences(
                "BeameSessionPrefs", Context.MODE_PRIVATE);

        sessionToken = sharedpreferences.getString("session_token",
                "NOT FOUND!");

        return sessionToken;
    }


    /**
     * The no-title feature is requested before super.onCreate and setContentView, because window
     * features can no longer be requested once content is set. mHandler is created here on the UI
     * thread and before LoadStatusTask starts, so the task's posts run on the UI thread. urlStats
     * is assigned before SendStatsTask executes, so the background post can read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prepare();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        applicationUtilities.AppUtilities.beforeLayout();
        setContentView(R.layout.activity_beame_status);
        mHandler = new Handler();
        activity = this;
        (new LoadStatusTask()).execute();
        urlStats = ApiEndpoints.buildStatsUrl();
        (new SendStatsTask()).execute();
        // Makes this screen the current activity in the shared holder; onResume repeats the
        // assignment when the screen returns to the foreground.
        ActivityHolder.activity = this;

    }

    public void onResume()
    {
        super.onResume();
        ActivityHolder.activity = this;
    }

    /**
     * Reports a view of this screen. For username "demo" and registration id "r1", the parameter
     * is un=demo&pn=2&ua=Beame Status&sn=r1.
     */
    private class SendStatsTask extends AsyncTask<String, Void, Object[]> {
        protected Object[] doInBackground(final String... args) {

            SharedPreferences sharedpreferences = getApplicationContext()
                    .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

            // If no username was stored, the literal "NOT FOUND!" is sent in its place.
            String session_username = sharedpreferences.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();
            String parameter = "un=" + session_username + "&pn=" + 2 + "&ua=Beame Status&sn=" + registrationId;
            sendStats(urlStats, parameter);
            return null;
        }
    }

    /**
     * Builds the status rows off the UI thread; Android then calls onPostExecute on the UI thread,
     * and that renders the list through showStatuses.
     */
    class LoadStatusTask extends
            AsyncTask<Void, Void, ArrayList<VehicleStatus>> {

        /**
         * Holds the most recently parsed status array.
         */
        JSONArray beamestatuses = null;

        @Override
        protected ArrayList<VehicleStatus> doInBackground(Void... params) {

            // Use the cached status if there is one, otherwise request it from the url

            JSONObject jsonObject;
            SharedPreferences sharedpreferences;
            String beameStatusString;

            sharedpreferences = getApplicationContext().getSharedPreferences(
                    "BeameSessionPrefs", Context.MODE_PRIVATE);

            // The cached value is the raw JSON text stored under "beame_status".
            beameStatusString = sharedpreferences.getString("beame_status",
                    "NOT FOUND!");

            // The url is rebuilt and stored on every run, even when the cached text is used
            // instead of a fetch.
            url = ApiEndpoints.buildBeameStatusUrl(getSessionToken());

            if (beameStatusString == "NOT FOUND!") {
                jsonObject = RemoteDataLoader.fetchJson(url);
            } else {
                try {
                    // If the cached string fails to parse, jsonObject becomes null; the
                    // getJSONArray call below then throws, the catch handles it, and the method
                    // returns whatever beamelist already holds.
                    jsonObject = new JSONObject(beameStatusString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = null;
                }
            }

            try {

                if (JSONObject.NULL == jsonObject) {
                    return null;
                }

                // A missing "beamestatuses" key or a bad entry throws JSONException into the catch
                // below; rows added before the failure stay in beamelist.
                beamestatuses = jsonObject
                        .getJSONArray(TAG_BEAMESTATUSES);

                mHandler.post(new Runnable() {
                    public void run() {
                    }
                });

                for (int i = 0; i < beamestatuses.length(); i++) {

                    JSONObject c = beamestatuses.getJSONObject(i);


                    String emptyValueToUseForSomeText = "";


                    String batteryStatus = c.getString(TAG_BATTERYSTATUS);
                    String beameStatus = c.getString(TAG_BEAMESTATUS);
                    // Guest mode is read from preferences again for each entry; when it is set,
                    // real registrations are replaced by generated labels.
                    Boolean sessionGuestMode = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE).getBoolean("session_guestMode", false);
                    // The label uses a 1-based index. With guest mode on, i = 0 and tuc "4711",
                    // the label is "BEAME1GP (Unit #4711)"; with guest mode off and regno
                    // "ABC123", it is "ABC123 (Unit #4711)".
                    String vehicleRegNo = sessionGuestMode ? "BEAME" + (i + 1) + "GP" : c.getString(TAG_REGNO);

                    vehicleRegNo += " (Unit #" + c.getString(TAG_TUC) + ")";

                    // Icons are chosen by substring: a status text containing "OK" gets the green
                    // battery or thumbs-up icon, and any other text gets the low-battery or
                    // thumbs-down icon.
                    int batteryIcon = batteryStatus.contains("OK") ? R.drawable.larger_green_batt : R.drawable.battery_low;

                    int beameStatusIcon = beameStatus.contains("OK") ? R.drawable.thumbs_up : R.drawable.thumbs_down;

                    // Only the battery status, unit status, combined label and the two icons carry
                    // data; the five other text slots are empty strings.
                    VehicleStatus vehicleStatus = new VehicleStatus(emptyValueToUseForSomeText,
                            emptyValueToUseForSomeText,
                            emptyValueToUseForSomeText,
                            batteryStatus,
                            beameStatus,
                            vehicleRegNo,
                            emptyValueToUseForSomeText,
                            emptyValueToUseForSomeText,
                            batteryIcon, beameStatusIcon);


                    beamelist.add(vehicleStatus);

                }

                Log.wtf("UIHandling", "build complete");

                mHandler.post(new Runnable() {
                    public void run() {
                        Log.wtf("UIHandling", "Hiding Progress bar");
                    }
                });

            } catch (Exception e) {
                mHandler.post(new Runnable() {
                    public void run() {
                        Log.wtf("UIHandling", "Error found, Hiding Progress bar");
                    }
                });
                e.printStackTrace();

            }

            // Both the success path and the catch path return the shared list, which the adapter
            // displays.
            return beamelist;


        }

        /**
         * The base onPostExecute of AsyncTask does nothing, so this call only renders the rows.
         */
        protected void showResult(final ArrayList<VehicleStatus> result) {
            super.onPostExecute(result);
            showStatuses(result);
        }

        @Override
        protected void onPostExecute(final ArrayList<VehicleStatus> result) {
            showResult(result);
        }
    }

    /**
     * Row adapter over beamelist using the item_beame_status layout; getView reuses a recycled row
     * when one is passed in and inflates a new one only when view is null.
     */
    private class StatusAdapter extends ArrayAdapter<VehicleStatus> {
        public StatusAdapter() {
            super(BeameStatusActivity.this, R.layout.item_beame_status, beamelist);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_beame_status, parent, false);
            }
            // Find the vehicles to work with.
            VehicleStatus vehicleStatus = beamelist.get(position);
            // Fill the view
            ImageView batteryStatus = (ImageView) view.findViewById(R.id.battery_status);
            // Each row shows the two icon resources chosen in LoadStatusTask, with the
            // registration label below them.
            batteryStatus.setImageResource(vehicleStatus.getBatteryIcon());
            ImageView beameUnitStatus = (ImageView) view.findViewById(R.id.unit_status);
            beameUnitStatus.setImageResource(vehicleStatus.getStatusIcon());
            TextView txtRegNoText = (TextView) view.findViewById(R.id.unit_detail);
            txtRegNoText.setText(vehicleStatus.getRegNo());
            return view;
        }
    }

}
