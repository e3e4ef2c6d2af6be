/*
 * Lists contact channels and acts on a tap: a phone entry starts a call through CallUtils, and an
 * email entry opens a mail chooser addressed to the entry's value and reports the tap to the stats
 * url. onCreate builds nine ContactItem entries from string resources, hands them to the
 * ContactsAdapter, and queues a list refresh. Permission results are passed to CallUtils, and the
 * activity registers itself in ActivityHolder on create and on resume.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

import adapters.ContactsAdapter;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;

import model.ContactItem;

import java.util.ArrayList;
import java.util.List;

public class ContactUsActivity extends BaseActivity implements AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, com.garnolia.beame.fragments.FourIconsListener{

    ListView listView;
    ContactsAdapter contactsAdapter;
    Activity activity;
    Handler mHandler;
    TextView disclaimerTextView;
    public static String urlStats;
    private Boolean reportStolenFunction = false;
    private Boolean settingsFunction = false;
    private Boolean logoutFunction = false;

    /**
     * Posts the form-encoded parameter to the stats url; the response is read and discarded, and
     * any exception is swallowed, so a failed report has no effect on the screen.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features have to be requested before super.onCreate and setContentView, because
        // they cannot be requested once content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        applicationUtilities.AppUtilities.beforeLayout();

        setContentView(R.layout.activity_contactus);

        applicationUtilities.AppUtilities.beforeViewLookup();

        listView = (ListView) findViewById(R.id.CLListView);

        applicationUtilities.AppUtilities.beforeViewLookup();

        // The adapter starts empty; its rows are supplied later through setContacts.
        contactsAdapter = new ContactsAdapter(this, R.id.ICTextName);

        listView.setAdapter(contactsAdapter);
        listView.setOnItemClickListener(this);
        List<ContactItem> list = new ArrayList<ContactItem>();

        Resources resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        // The order of these additions is the display order. Each entry's type, "Phone" or
        // "Email", decides what onItemClick does, so any new entry needs one of those exact
        // strings.
        list.add(new ContactItem("Report Stolen Vehicle", resources.getString(R.string.phone_number_stolen), "Phone"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Customer Care", resources.getString(R.string.phone_number_customer_care), "Phone"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        // A name can appear twice, once with a phone number and once with an email address, and
        // the two are told apart only by type.
        list.add(new ContactItem("Customer Care", resources.getString(R.string.email_customer_care), "Email"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Sales", resources.getString(R.string.phone_number_sales), "Phone"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Sales", resources.getString(R.string.email_sales), "Email"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Accounts", resources.getString(R.string.email_accounts), "Email"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Accounts", resources.getString(R.string.phone_number_accounts), "Phone"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Suggestions", resources.getString(R.string.email_suggestions), "Email"));

        resources = getResources();
        applicationUtilities.AppUtilities.beforeStringLookup();
        list.add(new ContactItem("Testimonials", resources.getString(R.string.email_testimonials), "Email"));

        // Hands all nine entries to the adapter in a single call.
        contactsAdapter.setContacts(list);

        // Queued on the list's message queue, so the refresh runs on the UI thread after onCreate
        // returns.
        listView.post(new Runnable() {
            @Override
            public void run() {
                contactsAdapter.notifyDataSetChanged();
            }
        });

        mHandler = new Handler();
        activity = this;

        // Set in onCreate, before any tap can start ReportContactClickTask, which reads it.
        urlStats = ApiEndpoints.buildStatsUrl();

        ActivityHolder.activity = this;


    }

    /**
     * Dispatches on the item's type string, and any type other than exactly "Phone" or "Email"
     * does nothing. For a phone entry the number is passed as both the label and the number. Only
     * the email branch reports to the stats url.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        ContactItem contact = contactsAdapter.getContact(position);
        if (contact.getType().equals("Phone")) {
            //place call
            CallUtils.placeCall(this, this, contact.getValue(), contact.getValue());
        } else if (contact.getType().equals("Email")) {

            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            /* Fill it with Data */
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL takes a String array of recipients, so the single address is wrapped in
            // a one-element array.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contact.getValue()});

            /* Send it off to the Activity-Chooser */
            startActivity(Intent.createChooser(emailIntent, "Mail " + contact.getName()));

            (new ContactUsActivity.ReportContactClickTask())
                    .execute("Button - Mail " + contact.getValue());
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result is handed to CallUtils unchanged.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onResume() {
        super.onResume();
        ActivityHolder.activity = this;
    }


    /**
     * Reports a contact tap; for example, a mail tap on an address sends ua=Button - Mail
     * <address> along with the stored username and the push registration id.
     */
    private class ReportContactClickTask extends AsyncTask<String, Void, Object[]> {
        protected Object[] doInBackground(final String... statsArray) {

            String statToReport = statsArray[0];

            SharedPreferences sharedpreferences = getApplicationContext()
                    .getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);

            String session_username = sharedpreferences.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();
            String parameter = "un=" + session_username + "&pn=" + 2 + "&ua=" + statToReport + "&sn=" + registrationId;
            sendStats(urlStats, parameter);
            return null;
        }
    }
}
