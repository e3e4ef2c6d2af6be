/*
 * Offers three ways to buy: a request-quote form, an online shop opened in WebViewActivity, and a
 * phone call to sales. onCreate inflates the layout and wires the three buttons with raw touch
 * listeners that count a release as a click only if the finger stayed inside the button. It also
 * binds the connection-status views to ServiceStatusMonitor and reports the page view. Each click
 * is posted through mHandler: it starts a ReportBuyClickTask naming the button and then performs
 * that button's action. Permission results are handed on to CallUtils, which places the sales
 * call.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.ServiceStatusMonitor;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;

public class BuyBeameActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    Activity activity;
    Handler mHandler;
    RelativeLayout progressIndicator;
    public static String urlStats;
    /**
     * One flag per button: it is set when a drag leaves the button and cleared by the next
     * release, and while it is set that release does nothing.
     */
    private Boolean buyOnlineFunction = false;
    private Boolean callUsNowFunction = false;
    private Boolean requestQuoteFunction = false;
    private View mBuyABeameFormView;
    private View mProgressView;

    /**
     * Uses raw touches instead of a click listener. ACTION_DOWN stores the button's bounds in
     * parent coordinates and returns true, so the later MOVE and UP events are delivered to this
     * listener. On MOVE, the touch point, which is relative to the button, is shifted by the
     * button's left and top before being compared with those bounds. Example: with bounds 40,100
     * to 240,160, a move to x = 210 maps to 250, which is outside, so requestQuoteFunction is set
     * and the next release is skipped.
     */
    private void setupRequestQuoteButton(final Handler mHandler) {
        applicationUtilities.AppUtilities.beforeViewLookup();


        View continueToRequestQuoteButton = this.findViewById(R.id.continueToRequestQuoteButtonTextButton);


        continueToRequestQuoteButton.setOnTouchListener(new View.OnTouchListener() {

            private Rect rect = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(),
                                v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:

                        // A touch that left the button is not a click
                        if (requestQuoteFunction) {
                            requestQuoteFunction = false;
                        } else
                            mHandler.post(new Runnable() {
                                // Because this runs from mHandler, the report task and the new
                                // activity start only after the current touch event has been
                                // handled.
                                public void run() {

                                    (new BuyBeameActivity.ReportBuyClickTask())
                                            .execute("Buy a Beame - Request Quote Button");

                                    // The quote form opens without waiting for the stats post,
                                    // whether or not that post succeeds.
                                    activity.startActivity(new Intent(activity, RequestAquoteActivity.class));

                                };
                            });
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(),
                                v.getTop() + (int) event.getY())) {
                            requestQuoteFunction = true;
                            return true;
                        } else {
                            // While the finger is still inside the bounds, returning false leaves
                            // the move event unconsumed.
                            return false;
                        }
                }
                return false;
            }
        });
    }

    /**
     * Same stats post as in the other screens: the response is read and discarded, and any
     * exception is swallowed.
     */
    private void sendStats(String urlStats, String parameter) {
        try {
            HttpClient httpClient = new HttpClient();
            httpClient.post(urlStats, parameter);
            httpClient.getResponse();
            httpClient.getResponseText();
        } catch (Exception ex) {

        }
    }

    /**
     * Uses the same press, drag and release logic as the quote button, tracked with
     * buyOnlineFunction; a release inside the button reports the click and opens the shop page.
     */
    private void setupBuyOnlineButton(final Handler mHandler) {

        applicationUtilities.AppUtilities.beforeViewLookup();

        View continueToWWWButton = this.findViewById(R.id.continueToWwwButtonTextButton);


        continueToWWWButton.setOnTouchListener(new View.OnTouchListener() {

            private Rect rect = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(),
                                v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:


                        if (buyOnlineFunction) {
                            buyOnlineFunction = false;
                        } else
                            mHandler.post(new Runnable() {
                                public void run() {

                                    (new BuyBeameActivity.ReportBuyClickTask())
                                            .execute("Buy a Beame - Buy Online Button");

                                    openBuyOnlineWebView();

                                };
                            });
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(),
                                v.getTop() + (int) event.getY())) {
                            // Dragging outside the button cancels only the next release, because
                            // the ACTION_UP branch clears this flag again.
                            buyOnlineFunction = true;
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
     * Uses the same press, drag and release logic, tracked with callUsNowFunction; a release
     * inside the button reports the click and starts a call to sales.
     */
    private void setupCallButton(final Handler mHandler) {
        applicationUtilities.AppUtilities.beforeViewLookup();

        View callToBuyButton = this.findViewById(R.id.callUsBeameOnlineButtonTextButton);

        callToBuyButton.setOnTouchListener(new View.OnTouchListener() {

            private Rect rect = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        rect = new Rect(v.getLeft(), v.getTop(),
                                v.getRight(), v.getBottom());
                        return true;
                    case MotionEvent.ACTION_UP:

                        if (callUsNowFunction) {
                            callUsNowFunction = false;
                        } else
                            mHandler.post(new Runnable() {
                                public void run() {
                                    (new BuyBeameActivity.ReportBuyClickTask())
                                            .execute("Buy a Beame - Call us Button");
                                    callSales();
                                };
                            });
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!rect.contains(v.getLeft() + (int) event.getX(),
                                v.getTop() + (int) event.getY())) {
                            callUsNowFunction = true;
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
     * Passes the shop address from the eCommerceBuyaBeame string resource, with a fixed title, to
     * WebViewActivity as the "urlToLoad" and "title" extras. Any exception while building or
     * starting the intent is shown as a short toast instead of ending the activity.
     */
    private void openBuyOnlineWebView() {
        try {
            Intent webViewIntent = new Intent(BuyBeameActivity.this, WebViewActivity.class);
            Resources resources = getResources();
            applicationUtilities.AppUtilities.beforeStringLookup();
            webViewIntent.putExtra("urlToLoad", resources.getString(R.string.eCommerceBuyaBeame));
            webViewIntent.putExtra("title", "Buy online");
            startActivity(webViewIntent);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "Sorry, we cannot open this request for you.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the sales number from resources and passes it to CallUtils, with this activity given
     * for both the first two arguments.
     */
    public void callSales() {
        Resources resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        String customercallcentrenumber = resources.getString(R.string.phone_number_sales);
        CallUtils.placeCall(BuyBeameActivity.this, BuyBeameActivity.this, "Contact Sales", customercallcentrenumber);
    }


    /**
     * The window feature and fullscreen flags are set before super.onCreate and setContentView.
     * The three button setups come after setContentView because they find their buttons with
     * findViewById, and they receive mHandler, which is created just before them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        applicationUtilities.AppUtilities.beforeLayout();

        setContentView(R.layout.activity_buy_beame);

        applicationUtilities.AppUtilities.beforeViewLookup();

        progressIndicator = (RelativeLayout) this.findViewById(R.id.buyBeame_progress);
        // Starts hidden; nothing else in this class shows it.
        progressIndicator.setVisibility(View.GONE);
        activity = this;

        // Set up the BuyABeam form.
        applicationUtilities.AppUtilities.beforeViewLookup();
        mBuyABeameFormView = findViewById(R.id.buyBeameRequest_form);
        applicationUtilities.AppUtilities.beforeViewLookup();
        mProgressView = findViewById(R.id.buyBeame_progress);

        setupRequestQuoteButton(mHandler);

        setupBuyOnlineButton(mHandler);

        setupCallButton(mHandler);

        // A single shared monitor instance; it receives a new UI-thread handler and the
        // connection-error, slow-connection and clicker views so that it can update them.
        ServiceStatusMonitor serviceStatusMonitor = ServiceStatusMonitor.getInstance();
        Handler handler = new Handler();

        applicationUtilities.AppUtilities.beforeViewLookup();
        LinearLayout connectionErrorLayout = findViewById(R.id.connectionError);
        applicationUtilities.AppUtilities.beforeViewLookup();
        LinearLayout slowConnectionErrorLayout = findViewById(R.id.slowConnection);
        applicationUtilities.AppUtilities.beforeViewLookup();
        FrameLayout connectionClicker = findViewById(R.id.connectionClicker);

        serviceStatusMonitor.bindLayouts(handler, this, connectionErrorLayout, slowConnectionErrorLayout, connectionClicker);


        // Must be set before the first ReportBuyClickTask runs, since that task reads urlStats in
        // the background.
        urlStats = ApiEndpoints.buildStatsUrl();
        (new BuyBeameActivity.ReportBuyClickTask())
                .execute("Buy a Beame");

        ActivityHolder.activity = this;
    }

    /**
     * Passes every permission result through to CallUtils unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the shared holder pointing at this screen whenever it comes back to the
        // foreground.
        ActivityHolder.activity = this;
    }

    /**
     * Takes the page or button label as its only argument, so params[0] must be supplied. For
     * example, execute("Buy a Beame - Call us Button") sends un=<username>&pn=2&ua=Buy a Beame -
     * Call us Button&sn=<registration id>.
     */
    private class ReportBuyClickTask extends AsyncTask<String, Void, Object[]> {
        protected Object[] doInBackground(final String... params) {

            String pageNameToReport = params[0];

            SharedPreferences sharedpreferences = getApplicationContext()
                    .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

            String session_username = sharedpreferences.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();
            String parameter = "un=" + session_username + "&pn=" + 2 + "&ua=" + pageNameToReport + "&sn=" + registrationId;
            sendStats(urlStats, parameter);
            return null;
        }
    }

}
