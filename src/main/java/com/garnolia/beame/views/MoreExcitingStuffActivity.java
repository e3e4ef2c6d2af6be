/*
 * Shows a full-screen screen with two image buttons, each of which opens a web page from string
 * resources in WebViewActivity and then logs the click. onCreate finds both buttons, builds the
 * stats URL into the static urlStats and wires the listeners in setupButtons. Each click starts a
 * new MoreExcitingStatsTask. On a worker thread the task reads the saved username and posts it,
 * with the button label, through sendStats.
 */
package com.garnolia.beame.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.garnolia.beame.R;
import com.garnolia.beame.WebViewActivity;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.PushNotificationUtil;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

import applicationUtilities.AppUtilities;

public class MoreExcitingStuffActivity extends Activity implements com.garnolia.beame.fragments.FourIconsListener
{

    /**
     * Lets the anonymous listeners reach this activity, because inside them `this` is the
     * listener.
     */
    Activity activity;
    private ImageButton             mCompsButton;
    private ImageButton             mPromButton;
    /**
     * Static so the worker-thread stats task can read it; each onCreate rebuilds it.
     */
    public static String            urlStats;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Window features are requested before setContentView, which requestWindowFeature
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_exciting_stuff);

        activity = this;
        // Keep a reference to the current activity for app-wide use.
        ActivityHolder.activity = this;

        mCompsButton = (ImageButton)findViewById(R.id.comps_button);
        mPromButton = (ImageButton)findViewById(R.id.prom_button);
        urlStats = ApiEndpoints.buildStatsUrl();
        
        // Runs after the two buttons are found, since it attaches listeners to them.
        setupButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more_exciting_stuff, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
        {
            // The settings item is consumed with no action; other items go to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupButtons()
    {

        mCompsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Navigation is started before the stats task, so the network post never delays
                // the new screen.
                Intent intent = new Intent(activity, WebViewActivity.class);
                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String prodFeatUrl = resources.getString(R.string.CompetitionsWebSite);
                // The address and the heading are passed as the "urlToLoad" and "title" extras.
                intent.putExtra("urlToLoad", prodFeatUrl);
                intent.putExtra("title", "Competitons");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                MoreExcitingStatsTask statsTask = new MoreExcitingStatsTask();
                statsTask.execute("Navigation - Competitions Button");

            } // end onClick method

        });

        mPromButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                Intent intent = new Intent(activity, WebViewActivity.class);
                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String prodFeatUrl = resources.getString(R.string.promotions_url);
                intent.putExtra("urlToLoad", prodFeatUrl);
                intent.putExtra("title", "Promotions");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                MoreExcitingStatsTask statsTask = new MoreExcitingStatsTask();
                statsTask.execute("Navigation - Promotions Button");

            } // end onClick method

        });
    }
    
    /**
     * Posts params to urlST and reads the response, discarding both. Any exception is caught and
     * ignored, so a failed stats call never surfaces. Only the stats task calls it, on its worker
     * thread.
     */
    private void sendStats(String urlST, String params)
    {
	    try
	    {
    	    HttpClient client    = new HttpClient();    
    		client.post(urlST, params);
    		client.getResponse();
    		client.getResponseText();
	    }
	    catch(Exception e)
	    {
	    	
	    }	
    }
    
    /**
     * Raw AsyncTask whose single argument is the button label; it returns nothing.
     */
    private class MoreExcitingStatsTask extends AsyncTask{

		@Override
        protected Object doInBackground(Object[] params)
        {
			// params[0] must be a String; each caller passes one label.
			String button    = (String) params[0];
		    // Falls back to "NOT FOUND!" when no username is saved.
		    String sessionU  = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE)
                                 .getString("session_username", "NOT FOUND!");
			String registrationId = PushNotificationUtil.getRegistrationId();
			
			// Example: for saved user u1 and the Promotions button the body is
			// un=u1&pn=2&ua=Navigation - Promotions Button&sn= followed by the registration id.
			sendStats(urlStats, "un=" + sessionU + "&pn=2" + "&ua=" + button + "&sn=" + registrationId);
	        return null;
        }
		
	}
}
