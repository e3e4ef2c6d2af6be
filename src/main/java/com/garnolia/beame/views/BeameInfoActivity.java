/*
 * Shows a full-screen menu of four image buttons. Each button opens a screen, either a web page in
 * WebViewActivity or a native activity, and then reports which button was pressed to a stats
 * endpoint. onCreate finds the buttons, wires them in setupButtons and builds the stats URL into
 * the static urlStats. Each click starts a fresh BeameInfoStatsTask. On a worker thread that task
 * reads the saved username and hands a form-style payload to sendStats.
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

public class BeameInfoActivity extends Activity implements com.garnolia.beame.fragments.FourIconsListener
{
	/**
	 * Lets the anonymous click listeners reach this activity, because inside them `this` is the
	 * listener; it is set in onCreate before any click can fire.
	 */
	Activity activity;
	private ImageButton mProdFeaturesBtn;
	private ImageButton mDykBtn;
	private ImageButton mFaqsBtn;
	private ImageButton mSocialBtn;
	/**
	 * Static so the worker-thread stats task can read it; each onCreate rebuilds it.
	 */
	public static String urlStats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise requestWindowFeature
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_beame_info);
        // Keep a reference to the current activity for app-wide use.
        ActivityHolder.activity = this;
		// Each id must exist in activity_beame_info; a missing one gives null here and
		// setupButtons would then fail when it attaches a listener.
		mProdFeaturesBtn = (ImageButton) findViewById(R.id.prod_button);
		mDykBtn = (ImageButton) findViewById(R.id.dyk_button);
		mFaqsBtn = (ImageButton) findViewById(R.id.faqs_button);
		mSocialBtn = (ImageButton) findViewById(R.id.sm_button);
		activity = this;
		// Must run after the four button fields are assigned, since it attaches listeners to them.
		setupButtons();
		urlStats = ApiEndpoints.buildStatsUrl();	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_beame_info, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed here with no further action; every other item falls
			// through to the default handling.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupButtons()
	{

		mProdFeaturesBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Navigation is started first; the stats post that follows runs on a background
				// thread and does not hold up the new screen.
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String prodFeatUrl = resources.getString(R.string.prod_feat_url);
				// The page address and the screen heading travel as the "urlToLoad" and "title"
				// extras.
				intent.putExtra("urlToLoad", prodFeatUrl);
				intent.putExtra("title", "Product Features");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameInfoStatsTask statsTask = new BeameInfoStatsTask();
				statsTask.execute("Navigation - Product Features Button");

			} // end onClick method

		});

		mDykBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{ 
				// A native screen, so no URL or title extras are passed.
				Intent intent = new Intent(activity, DidYouKnowActivity.class);
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameInfoStatsTask statsTask = new BeameInfoStatsTask();
				statsTask.execute("Navigation - Did You Know Button");
			} // end onClick method

		});

		mFaqsBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String faqsUrl = resources.getString(R.string.faqs_url);
				intent.putExtra("urlToLoad", faqsUrl);
				intent.putExtra("title", "FAQs");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameInfoStatsTask statsTask = new BeameInfoStatsTask();
				statsTask.execute("Navigation - FAQs Button");
			} // end onClick method

		});

		mSocialBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, SocialMediaActivity.class);
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameInfoStatsTask statsTask = new BeameInfoStatsTask();
				statsTask.execute("Navigation - Social Media Button");
			} // end onClick method

		});
	}
	
	/**
	 * Posts params to urlST and reads the response, discarding both. Any exception is caught and
	 * ignored, so a failed stats call never reaches the task or the user. Its only caller is the
	 * stats task's worker thread, which keeps the network call off the UI thread.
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
	 * Raw AsyncTask whose single argument is the button label; it returns nothing and has no UI
	 * callbacks.
	 */
	private class BeameInfoStatsTask extends AsyncTask{

		@Override
        protected Object doInBackground(Object[] params)
        {
			// params[0] must be a String; each caller passes exactly one label.
			String button    = (String) params[0];
			// Falls back to "NOT FOUND!" when no username was saved for the session.
			String sessionU  = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE)
						         .getString("session_username", "NOT FOUND!");
			String registrationId = PushNotificationUtil.getRegistrationId();
			
			// Example: for saved user u1 and the FAQs button the body is un=u1&pn=2&ua=Navigation
			// - FAQs Button&sn= followed by the registration id; pn is the same fixed 2 on every
			// screen in this package.
			sendStats(urlStats, "un=" + sessionU + "&pn=2" + "&ua=" + button + "&sn=" + registrationId);
	        return null;
        }
		
	}
}
