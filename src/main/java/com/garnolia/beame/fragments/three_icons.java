/*
 * A three-button bar fragment whose Guest button depends on the host. onCreateView inflates the
 * layout and, on MainActivity, relabels that button Report Stolen Vehicle and sets
 * showAlertButton; setupClickListeners then sets the stats URL and wires Guest, Contact and Buy.
 * Guest either writes a guest session into the shared session preferences and opens MainActivity,
 * or, as the report button, places a call or shows a toast depending on the stored guest flag.
 * Taps post stats through ThreeIconsStatsTask on a background thread.
 */
package com.garnolia.beame.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

import com.garnolia.beame.ContactUsActivity;
import com.garnolia.beame.MainActivity;
import com.garnolia.beame.R;
import com.garnolia.beame.WebViewActivity;
import com.garnolia.framework.Framework;
import com.garnolia.framework.util.CallUtils;
import com.garnolia.framework.util.PushNotificationUtil;

import applicationUtilities.AppUtilities;

public class three_icons extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Separate from four_icons.urlStats; set in setupClickListeners before any button here can be
     * tapped.
     */
    public static String urlStats;
    private ImageButton mBuyBeameButton;
    private String mParam1;
    private String mParam2;
    private ImageButton mGuestButton;
    private ImageButton mContactButton;
    private TextView mGuestText;


    /**
     * True only on MainActivity, where the Guest button acts as Report Stolen Vehicle.
     */
    private Boolean showAlertButton = false;

    private ThreeIconsListener mListener;

    public three_icons()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host must implement ThreeIconsListener, or attaching fails with
            // ClassCastException.
            mListener = (ThreeIconsListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.wtf("Activity in Frag" , "" + getActivity().getClass().getSimpleName());
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_three_icons, container, false);

        mGuestButton = (ImageButton)view.findViewById(R.id.guest_exp_button);
        mContactButton = (ImageButton)view.findViewById(R.id.contact_beame);
        mGuestText = (TextView) view.findViewById(R.id.guest_text);

        // The host is matched by simple class name ignoring case, so renaming MainActivity drops
        // the report variant.
        if(getActivity().getClass().getSimpleName().equalsIgnoreCase("MainActivity"))
        {
            mGuestButton.setImageResource(R.drawable.report_img);
            mGuestText.setText("Report Stolen Vehicle");
            showAlertButton = true;
        }


        setupClickListeners(view);
        return view;
    }




    private void setupClickListeners(View view)
    {
         // Set here, before the listeners are attached, so every stats post from this fragment has
         // a URL.
         urlStats = ApiEndpoints.buildStatsUrl();

         mGuestButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0)
                {
                     if(!showAlertButton)
                     {
                            // The stats task is queued before loginAsGuest writes the session, so
                            // the username it sends may be the earlier one or Demo Guest,
                            // depending on which runs first.
                            new ThreeIconsStatsTask().execute("Button - Guest Experience");
                            // loginAsGuest commits before MainActivity starts, so that activity
                            // already sees the guest session.
                            loginAsGuest();
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            getActivity().startActivity(intent);
                    }

                    else
                    {
                         // Guest sessions get a toast, others a phone call; see
                         // reportStolenVehicle.
                         reportStolenVehicle();

                    }

                }
            });

            mContactButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    new ThreeIconsStatsTask().execute("Navigation - Contact Beame Button");
                    Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                    getActivity().startActivity(intent);
                }
            });


            // The Buy button is looked up here rather than in onCreateView, which is why the
            // inflated view is passed in.
            mBuyBeameButton = (ImageButton) view.findViewById(R.id.buy_beame);
            mBuyBeameButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View arg0)
                {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);

                    Resources resources = getActivity().getResources();
                    AppUtilities.ensureInitialized();
                    intent.putExtra("urlToLoad", resources.getString(R.string.eCommerceBuyaBeame));
                    intent.putExtra("title", "Buy online");
                    getActivity().startActivity(intent);
                    // Stats are queued after the activity starts, unlike the Guest and Contact
                    // handlers.
                    new ThreeIconsStatsTask().execute("Navigation - Buy a Beame Button");
                }
            });

    }

    /**
     * Same synchronous post as in four_icons: it runs only from the background task, the response
     * is discarded and every exception is swallowed.
     */
    private void sendStats(String with_urlStats, String params)
    {

        try
        {
            HttpClient webserviceHelper = new HttpClient();
            webserviceHelper.post(with_urlStats, params);
            webserviceHelper.getResponse();
            webserviceHelper.getResponseText();

        }
        catch (Exception ex)
        {
        }
    }

    private void loginAsGuest()
    {
        // Clearing and committing first removes every key of the previous session, so only the
        // guest values written below remain.
        SharedPreferences.Editor editor = Framework.getAppContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        // Fixed guest values; session_username becomes Demo Guest, which the stats task then
        // reports.
        editor.putString("session_token", "999999");
        editor.putString("session_username", "Demo Guest");
        editor.putString("session_email", "");
        editor.putString("session_matrixclientid", "547247");
        editor.putString("session_phone_type", "android");
        editor.putString("session_email_guest", "guest@demo-account.example");

        editor.putBoolean("session_login_automatically", false);
        // session_guestMode is what reportStolenVehicle checks to choose the toast over a call.
        editor.putBoolean("session_guestMode", true);

        editor.commit();
    }

    public void reportStolenVehicle()
    {
        SharedPreferences prefsGuestMode = getActivity().getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
        // With no stored session the flag reads false, so a call is placed.
        Boolean guestMode = prefsGuestMode.getBoolean("session_guestMode", false); //defaults to false


        if (guestMode)
        {
            // Guest users are told to contact the recovery department instead
            Toast.makeText(getActivity(), "Contact recovery department", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Resources resources = getResources();
            AppUtilities.ensureInitialized();
            CallUtils.placeCall(getActivity(), getActivity(), "Report Stolen Vehicle",
                    resources.getString(R.string.phone_number_stolen));

        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every permission result is passed to CallUtils unchanged.
        CallUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A new task per tap; its first argument must be the String action label.
     */
    private class ThreeIconsStatsTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground(Object... object)
        {
            String ua = (String) object[0];
            String userName;

            SharedPreferences prefsLogin = Framework.getAppContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            userName = prefsLogin.getString("session_username", "NOT FOUND!");


            String registrationId = PushNotificationUtil.getRegistrationId();

            // Same body format as four_icons, e.g. un=Demo Guest&pn=2&ua=Button - Guest
            // Experience&sn= followed by the registration id.
            String sb = "un=" + userName +
                    "&pn=" +
                    String.valueOf(2) +
                    "&ua=" +
                    ua +
                    "&sn=" +
                    registrationId;

            sendStats(urlStats, sb);
            return null;
        }
    }
}
