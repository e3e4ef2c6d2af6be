/*
 * A four-button navigation bar fragment that adapts to whichever activity hosts it. onCreateView
 * inflates the layout, takes the stats URL and relabels buttons for the host, then
 * setupClickListeners wires them: Home restarts at a login or main screen, Protect and Exciting
 * open other screens, and More flips button labels by toggling showMore and showingExcitingStuff.
 * Those two flags are the shared state that later Protect and Exciting taps read to pick a target.
 * Every tap also queues a FourIconsStatsTask, which posts the action label and session details to
 * urlStats on a background thread.
 */
package com.garnolia.beame.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

import com.garnolia.beame.ContactUsActivity;
import com.garnolia.beame.LoginActivity;
import com.garnolia.beame.MainActivity;
import com.garnolia.beame.R;
import com.garnolia.beame.views.BeameProtectActivity;
import com.garnolia.beame.views.MoreExcitingStuffActivity;
import com.garnolia.beame.views.YourDeviceActivity;
import com.garnolia.framework.Framework;
import com.garnolia.framework.util.PushNotificationUtil;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the {@link FourIconsListener}
 * interface.
 */
public class four_icons extends Fragment
{
    /**
     * Argument keys read in onCreate; a caller must store its values under these names for mParam1
     * and mParam2 to be filled.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Static, so shared by every instance; reset on each onCreateView and read by
     * FourIconsStatsTask when it posts.
     */
    public static String urlStats;
    private String mParam1;
    private String mParam2;

    private ImageButton mHomeButton;
    private ImageButton mProtectButton;
    private ImageButton mExcitingButton;
    private ImageButton mMoreButton;

    /**
     * True while the Protect button shows Your Device; outside BeameProtectActivity a Protect tap
     * then opens YourDeviceActivity instead of BeameProtectActivity.
     */
    private Boolean showMore = false;
    /**
     * Its meaning depends on the host: in BeameProtectActivity true means an Exciting tap opens
     * MoreExcitingStuffActivity, while in any other host true means the tap opens
     * ContactUsActivity.
     */
    private Boolean showingExcitingStuff = false;
    private Boolean showingProtect = false;

    private TextView mProtectText;
    private TextView mExcitingText;


    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private FourIconsListener mListener;

    public four_icons()
    {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement FourIconsListener; otherwise the cast fails and the
            // rethrown ClassCastException stops the attach.
            mListener = (FourIconsListener) activity;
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
        // Arguments are optional; without them both param fields stay null.
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_four_icons, container, false);
        urlStats = ApiEndpoints.buildStatsUrl();


        mHomeButton = (ImageButton) view.findViewById(R.id.home_button);
        mProtectButton = (ImageButton) view.findViewById(R.id.protect_button);
        mExcitingButton = (ImageButton) view.findViewById(R.id.exciting_button);
        mMoreButton = (ImageButton) view.findViewById(R.id.more_button);


        mProtectText = (TextView) view.findViewById(R.id.protect_text);
        mExcitingText = (TextView) view.findViewById(R.id.exciting_text);

        // Hosts are told apart by comparing the activity's simple class name ignoring case, so
        // renaming one of these activity classes changes which branch runs here and in every click
        // handler.
        if (getActivity().getClass().getSimpleName().equalsIgnoreCase("MoreExcitingStuffActivity"))
        {

            // Starts in the Contact Beame state, so with the flag true the first Exciting tap here
            // opens ContactUsActivity.
            mExcitingButton.setImageResource(R.drawable.contact_beame);
            mExcitingText.setText("Contact Beame");
            showingExcitingStuff=true;
        }
        else if (getActivity().getClass().getSimpleName().equalsIgnoreCase("BeameProtectActivity"))
        {
            // Here the flag set true means the Exciting button opens MoreExcitingStuffActivity,
            // the reverse of its meaning in other hosts.
            mProtectButton.setImageResource(R.drawable.your_device_image);
            mProtectText.setText("Your Device");
            showingProtect=true;
            showingExcitingStuff=true;
        }

        setupClickListeners(view);
        return view;
    }




    private void setupClickListeners(View view)
    {
        // set up tab stats listeners


        mHomeButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // The stats post is queued before the package lookup, so it goes out even when the
                // lookup throws.
                new FourIconsStatsTask().execute("Navigation - Home Button");
                try
                {
                    // GET_ACTIVITIES lists every activity declared in the package, not only
                    // running ones. Only the first entry starts an activity: LoginActivity for a
                    // name containing "Login", MainActivity for any other.
                    ActivityInfo[] list = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                    for(int i=0; i<list.length; i++)
                    {
                        System.out.println("List of running activities" + list[i].name);

                        if(list[i].name.contains("Login"))
                        {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // With CLEAR_TOP, if the target already runs in the task, every
                            // activity above it is finished before it is shown.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            getActivity().startActivity(intent);
                        }
                        break;
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // If the package lookup fails, no activity is started; the tap only prints the
                    // stack trace.
                    e.printStackTrace();
                }

            }
        });

        mProtectButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // On BeameProtectActivity the Protect button already reads Your Device, so it
                // always opens YourDeviceActivity regardless of showMore.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase("BeameProtectActivity"))
                {

                    Intent intent = new Intent(getActivity(), YourDeviceActivity.class);
                    getActivity().startActivity(intent);
                    new FourIconsStatsTask().execute("Navigation - Your Device Button");
                }
                else
                {
                    // Elsewhere showMore mirrors the label set by the More button: false opens
                    // BeameProtectActivity, true opens YourDeviceActivity.
                    if(!showMore)
                    {
                        Intent intent = new Intent(getActivity(), BeameProtectActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - Beame Protect Button");
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), YourDeviceActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - Your Device Button");
                    }
                }

            }
        });

        mExcitingButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {

                // The two branches read showingExcitingStuff in opposite senses, matching how the
                // More handler labels the button in each host.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase("BeameProtectActivity"))
                {

                    if(showingExcitingStuff)
                    {
                        Intent intent = new Intent(getActivity(), MoreExcitingStuffActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - More Exciting Stuff Button");
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - Contact Beame Button");
                    }
                }
                else
                {
                    if(!showingExcitingStuff)
                    {
                        Intent intent = new Intent(getActivity(), MoreExcitingStuffActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - More Exciting Stuff Button");
                    }
                    else
                    {
                        Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                        getActivity().startActivity(intent);
                        new FourIconsStatsTask().execute("Navigation - Contact Beame Button");
                    }
                }

            }
        });


        mMoreButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // Sent on every More tap, before the labels change, whatever the host.
                new FourIconsStatsTask().execute("Button - More");
                // On ContactUsActivity and MoreExcitingStuffActivity, More flips only the Protect
                // button between Beame Protect and Your Device.
                if (getActivity().getClass().getSimpleName().equalsIgnoreCase("ContactUsActivity"))
                {
                    if(showMore)
                    {
                        mProtectButton.setImageResource(R.drawable.protect_image);
                        mProtectText.setText("Beame Protect");
                        showMore = false;
                    }
                    else
                    {
                        mProtectButton.setImageResource(R.drawable.your_device_image);
                        mProtectText.setText("Your Device");
                        showMore = true;
                    }
                }
                else if (getActivity().getClass().getSimpleName().equalsIgnoreCase("MoreExcitingStuffActivity"))
                {
                    if(showMore)
                    {
                        mProtectButton.setImageResource(R.drawable.protect_image);
                        mProtectText.setText("Beame Protect");
                        showMore = false;
                    }
                    else
                    {
                        mProtectButton.setImageResource(R.drawable.your_device_image);
                        mProtectText.setText("Your Device");
                        showMore = true;
                    }

                }
                else if (getActivity().getClass().getSimpleName().equalsIgnoreCase("BeameProtectActivity"))
                {

                    // On BeameProtectActivity only the Exciting button flips; from the
                    // onCreateView state (true), the first tap shows Contact Beame and sets false,
                    // so the next Exciting tap opens ContactUsActivity.
                    if(showingExcitingStuff)
                    {
                        mExcitingButton.setImageResource(R.drawable.contact_beame);
                        mExcitingText.setText("Contact Beame");
                        showingExcitingStuff = false;
                    }
                    else
                    {
                        mExcitingButton.setImageResource(R.drawable.more_stuff_image);
                        mExcitingText.setText("More Exciting Stuff");
                        showingExcitingStuff = true;
                    }
                }
                else if (getActivity().getClass().getSimpleName().equalsIgnoreCase("YourDeviceActivity") ||
                        getActivity().getClass().getSimpleName().equalsIgnoreCase("BeameStatusActivity") ||
                        getActivity().getClass().getSimpleName().equalsIgnoreCase("InsuranceCertActivity")
                        )
                {
                    // These three hosts flip only the Exciting button, with true meaning it reads
                    // Contact Beame.
                    if (showingExcitingStuff)
                    {
                        mExcitingButton.setImageResource(R.drawable.more_stuff_image);
                        mExcitingText.setText("More Exciting Stuff");
                        showingExcitingStuff = false;
                    }
                    else
                    {
                        mExcitingButton.setImageResource(R.drawable.contact_beame);
                        mExcitingText.setText("Contact Beame");
                        showingExcitingStuff = true;
                    }
                }
                else
                {
                    // Any other host, for example MainActivity, flips both buttons together: the
                    // first tap from false,false shows Your Device and Contact Beame and sets both
                    // true, so Protect then opens YourDeviceActivity and Exciting opens
                    // ContactUsActivity; the next tap restores both labels and flags. If only one
                    // flag is true, the tap resets both to false.
                    if (showMore || showingExcitingStuff)
                    {
                        mProtectButton.setImageResource(R.drawable.protect_image);
                        mProtectText.setText("Beame Protect");
                        mExcitingButton.setImageResource(R.drawable.more_stuff_image);
                        mExcitingText.setText("More Exciting Stuff");
                        showingExcitingStuff=false;
                        showMore = false;
                    }
                    else
                    {
                        mProtectButton.setImageResource(R.drawable.your_device_image);
                        mProtectText.setText("Your Device");

                        mExcitingButton.setImageResource(R.drawable.contact_beame);
                        mExcitingText.setText("Contact Beame");

                        showingExcitingStuff = true;
                        showMore = true;
                    }

                }

            }
        });

    }

    /**
     * Posts the form body synchronously through HttpClient, so it must run off the main thread, as
     * FourIconsStatsTask does; the response is fetched and discarded, and any exception is
     * swallowed so a failed post never reaches the user.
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

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Drops the host reference so the detached activity is no longer held by this fragment.
        mListener = null;
    }




    /**
     * Each tap creates a new task, as each task may run only once; started with execute, these
     * tasks run one at a time on AsyncTask's shared serial executor.
     */
    private class FourIconsStatsTask extends AsyncTask<Object, Object, Object>
    {
        @Override
        protected Object doInBackground(Object... object)
        {
            // The first execute argument must be a String action label; calling execute with no
            // argument would throw here.
            String ua = (String) object[0];
            String userName;

            // The application context, as the fragment may be detached by the time this runs.
            SharedPreferences prefsLogin = Framework.getAppContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
            // With no stored username, the literal NOT FOUND! is sent as un.
            userName = prefsLogin.getString("session_username", "NOT FOUND!");
            String registrationId = PushNotificationUtil.getRegistrationId();

            // Values are joined as they are, e.g. a More tap by Demo Guest yields un=Demo
            // Guest&pn=2&ua=Button - More&sn= followed by the registration id.
            String sb = "un=" + userName +
                    "&pn=" +
                    String.valueOf(2) +
                    "&ua=" +
                    ua +
                    "&sn=" +
                    registrationId;

            sendStats(urlStats, sb);
            // Nothing is handed back to the UI thread; the task exists only for the post's side
            // effect.
            return null;
        }
    }


}
