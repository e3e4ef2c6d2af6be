/*
 * Shows a full-screen screen with four image buttons, each of which opens a web page from string
 * resources in WebViewActivity under a short heading and then logs the click. onCreate finds the
 * buttons, builds the static stats URL and wires the listeners in setupButtons. Each click starts
 * a new SocialMediaStatsTask. On a worker thread that task reads the saved username and
 * registration id and passes them, with the button label, to sendStats.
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

public class SocialMediaActivity extends Activity implements com.garnolia.beame.fragments.FourIconsListener
{

    /**
     * Lets the anonymous listeners reach this activity, because inside them `this` is the
     * listener.
     */
    Activity activity;
    private ImageButton    mFacebookBtn;
    private ImageButton    mTwitterBtn;
    private ImageButton    mYouTubeBtn;
    private ImageButton    mWebsiteBtn;
    /**
     * Static so the worker-thread stats task can read it; each onCreate rebuilds it.
     */
    public static String   urlStats;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // Called after super.onCreate but still before setContentView, which is the point after
        // which requestWindowFeature would throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_social_media);
        activity = this;
        // Keep a reference to the current activity for app-wide use.
        ActivityHolder.activity = this;

        // These ids must exist in activity_social_media; a missing one gives null and setupButtons
        // would fail on it.
        mFacebookBtn = (ImageButton)findViewById(R.id.fb_button);
        mTwitterBtn = (ImageButton)findViewById(R.id.tw_button);
        mYouTubeBtn = (ImageButton)findViewById(R.id.yt_button);
        mWebsiteBtn = (ImageButton)findViewById(R.id.wb_button);
        urlStats = ApiEndpoints.buildStatsUrl();
        // Must come after the button lookups, since it attaches listeners to those fields.
        setupButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_social_media, menu);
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
            // The settings item is consumed with no action; any other item goes to the default
            // handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupButtons()
    {

        mFacebookBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // The four listeners share one pattern: build an intent for WebViewActivity, load
                // the URL from a string resource, set the heading, start it, then log the click.
                Intent intent = new Intent(activity, WebViewActivity.class);

                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String accidUrl = resources.getString(R.string.beame_facebook_url);
                // The address and the heading are passed as the "urlToLoad" and "title" extras.
                intent.putExtra("urlToLoad", accidUrl);
                intent.putExtra("title", "Facebook");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                SocialMediaStatsTask statsTask = new SocialMediaStatsTask();
                statsTask.execute("Navigation - Facebook Button");
            } // end onClick method

        });

        mTwitterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, WebViewActivity.class);

                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String fineAssistUrl = resources.getString(R.string.beame_twitter_url);
                intent.putExtra("urlToLoad", fineAssistUrl);
                intent.putExtra("title", "Twitter");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                SocialMediaStatsTask statsTask = new SocialMediaStatsTask();
                statsTask.execute("Navigation - Twitter Button");
            } // end onClick method

        });

        mYouTubeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, WebViewActivity.class);
                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String licenceAssistUrl = resources.getString(R.string.beame_youtube_url);
                intent.putExtra("urlToLoad", licenceAssistUrl);
                intent.putExtra("title", "YouTube");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                SocialMediaStatsTask statsTask = new SocialMediaStatsTask();
                statsTask.execute("Navigation - YouTube Button");
            } // end onClick method

        });

        mWebsiteBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(activity, WebViewActivity.class);
                Resources resources = activity.getResources();
                AppUtilities.getInstance();
                String potholeAssistUrl = resources.getString(R.string.beame_website_url);
                intent.putExtra("urlToLoad", potholeAssistUrl);
                // The heading shown for the website page is simply "Web", while its stats label
                // names the website button.
                intent.putExtra("title", "Web");
                activity.startActivity(intent);
                
                // SEND STATS TRACK
                SocialMediaStatsTask statsTask = new SocialMediaStatsTask();
                statsTask.execute("Navigation - Beame Website Button");
            } // end onClick method

        });
    }
    
    /**
     * Posts params to urlST and reads the response, discarding both. Any exception is caught and
     * ignored, so a stats failure never reaches the task or the user. Only the stats task calls
     * it, on its worker thread.
     */
    private void sendStats(String urlST, String params)
    {
	    try
	    {
    	    HttpClient client  = new HttpClient();    
    		client.post(urlST, params);
    		client.getResponse();
    		client.getResponseText();
	    }
	    catch(Exception e)
	    {
	    	
	    }	
    }
    
    /**
     * Raw AsyncTask whose single argument is the button label; it returns nothing and has no UI
     * callbacks.
     */
    private class SocialMediaStatsTask extends AsyncTask{

		@Override
        protected Object doInBackground(Object[] params)
        {
			// params[0] must be a String; each caller passes exactly one label.
			String button    = (String) params[0];
			// Falls back to "NOT FOUND!" when no username was saved for the session.
			String sessionU  = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE)
						         .getString("session_username", "NOT FOUND!");
			String registrationId = PushNotificationUtil.getRegistrationId();
			
			// Example: for saved user u1 and the YouTube button the body is
			// un=u1&pn=2&ua=Navigation - YouTube Button&sn= followed by the registration id.
			sendStats(urlStats, "un=" + sessionU + "&pn=2" + "&ua=" + button + "&sn=" + registrationId);
	        return null;
        }
		
	}
}
