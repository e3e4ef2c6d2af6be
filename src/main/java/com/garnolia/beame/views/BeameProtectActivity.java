/*
 * Shows a full-screen screen with five assist buttons that open web pages, plus Buy Now and
 * Register Claim buttons that only non-guest sessions can use. onCreate swaps the logo in the
 * custom action bar and reads the guest-mode flag once from the session preferences. It then
 * builds the stats URL and wires every button in setupButtons. A permitted click starts
 * WebViewActivity with a URL from string resources and a heading, then starts a new
 * BeameProtectStatsTask that posts the button label and the saved username through sendStats. A
 * guest who taps one of the two restricted buttons gets only a toast, and no stats are sent.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garnolia.beame.R;
import com.garnolia.beame.WebViewActivity;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.PushNotificationUtil;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

import applicationUtilities.AppUtilities;

public class BeameProtectActivity extends Activity implements com.garnolia.beame.fragments.FourIconsListener
{
	/**
	 * Gives the anonymous listeners a reference to this activity, because inside them `this` is
	 * the listener.
	 */
	Activity activity;
	/**
	 * Read once in onCreate from session_guestMode with a default of false, so a session that
	 * never stored the flag is treated as a customer. A later change to the preference is not seen
	 * until the activity is created again.
	 */
	Boolean isInGuestMode;
	private ImageButton mAccidentBtn;
	private ImageButton mFineBtn;
	private ImageButton mLicenseBtn;
	private ImageButton mPotholeBtn;
	private ImageButton mBailBtn;
	private Button mBuyNowBtn;
	private Button mRegisterClaim;
	/**
	 * Static so the worker-thread stats task can read it; each onCreate rebuilds it.
	 */
	public static String urlStats;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Requested before super.onCreate and setContentView; requestWindowFeature throws if
		// content has already been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beame_protect);
		activity = this;
		// Keep a reference to the current activity for app-wide use.
		ActivityHolder.activity = this;
		// The logo sits inside the custom action bar layout, so imageView1 is looked up within it
		// and replaced with this screen's logo; without customActionBar, rl is null and this line
		// throws.
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.customActionBar);
		ImageView iv= (ImageView) rl.findViewById(R.id.imageView1);
		iv.setImageResource(R.drawable.beame_prot_logo);

		mAccidentBtn = (ImageButton) findViewById(R.id.acc_button);
		mFineBtn = (ImageButton) findViewById(R.id.fine_button);
		mLicenseBtn = (ImageButton) findViewById(R.id.lic_button);
		mPotholeBtn = (ImageButton) findViewById(R.id.pothole_button);
		mBailBtn = (ImageButton) findViewById(R.id.bail_button);
		mBuyNowBtn = (Button) findViewById(R.id.buyButton);
		mRegisterClaim = (Button) findViewById(R.id.registerClaimButton);
		// getBoolean returns a primitive, so the Boolean field always holds a value and the
		// unboxing in the restricted listeners cannot hit null.
		isInGuestMode = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE).getBoolean("session_guestMode", false);
		urlStats = ApiEndpoints.buildStatsUrl();	
		
		// Must follow the lookups above, because it attaches listeners to those buttons.
		setupButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_beame_protect, menu);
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

		mAccidentBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				// The five assist buttons follow the same steps: open a resource URL in
				// WebViewActivity under a heading, then log the click. Navigation starts first,
				// and the stats post runs on a worker thread.
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String accidUrl = resources.getString(R.string.accident_assist_url);
				// The page address and the heading are passed as the "urlToLoad" and "title"
				// extras.
				intent.putExtra("urlToLoad", accidUrl);
				intent.putExtra("title", "Accident Assist");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Accident Assist Button");
			} // end onClick method

		});

		mFineBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{

				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String fineAssistUrl = resources.getString(R.string.fines_assist_url);
				intent.putExtra("urlToLoad", fineAssistUrl);
				intent.putExtra("title", "Fines Assist");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Fines Assist Button");
			} // end onClick method

		});

		mLicenseBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String licenceAssistUrl = resources.getString(R.string.license_assist_url);
				intent.putExtra("urlToLoad", licenceAssistUrl);
				intent.putExtra("title", "License Assist");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Licence Assist Button");
			} // end onClick method

		});

		mPotholeBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String potholeAssistUrl = resources.getString(R.string.pothole_assist_url);
				intent.putExtra("urlToLoad", potholeAssistUrl);
				intent.putExtra("title", "Pothole Assist");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Pothole Assist Button");
			} // end onClick method

		});

		mBailBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String bailUrl = resources.getString(R.string.bail_assist_url);
				intent.putExtra("urlToLoad", bailUrl);
				intent.putExtra("title", "Bail Assist");
				activity.startActivity(intent);
				
				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Bail Assist Button");
			} // end onClick method

		});
		
		mBuyNowBtn.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Only non-guest sessions reach the page, so only their clicks are logged; a guest
				// sees a long toast instead.
				if (!isInGuestMode)
				{
					Intent intent = new Intent(activity, WebViewActivity.class);
					Resources resources = activity.getResources();
					AppUtilities.getInstance();
					String buyNowUrl = resources.getString(R.string.new_cust_url);
					intent.putExtra("urlToLoad", buyNowUrl);
					intent.putExtra("title", "BUY BEAME PROTECT");
					activity.startActivity(intent);
					
					// SEND STATS TRACK
					BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
					statsTask.execute("Navigation - Subscribe Button");
				} else
				{
					Toast.makeText(activity, "This feature is only available to Beame customers", Toast.LENGTH_LONG).show();
				}

			} // end onClick method

		});
		
		
		mRegisterClaim.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Same gate as Buy Now: the claim page opens and the click is logged only when
				// isInGuestMode is false.
				if (!isInGuestMode){
					Intent intent = new Intent(activity, WebViewActivity.class);
				Resources resources = activity.getResources();
				AppUtilities.getInstance();
				String registerClaimUrl = resources.getString(R.string.existing_cust_url);
				intent.putExtra("urlToLoad", registerClaimUrl);
				intent.putExtra("title", "REGISTER CLAIM");
				activity.startActivity(intent);

				// SEND STATS TRACK
				BeameProtectStatsTask statsTask = new BeameProtectStatsTask();
				statsTask.execute("Navigation - Register Claim Button");
				}else{
					Toast.makeText(activity, "This feature is only available to Beame customers", Toast.LENGTH_LONG).show();
				}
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
	private class BeameProtectStatsTask extends AsyncTask{

		@Override
        protected Object doInBackground(Object[] params)
        {
			// params[0] must be a String; each caller passes exactly one label.
			String button    = (String) params[0];
		    // Falls back to "NOT FOUND!" when no username is saved.
		    String sessionU  = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE)
                                 .getString("session_username", "NOT FOUND!");
			String registrationId = PushNotificationUtil.getRegistrationId();
			
			// Example: if no username was saved and the Bail button is pressed, the body is un=NOT
			// FOUND!&pn=2&ua=Navigation - Bail Assist Button&sn= followed by the registration id.
			sendStats(urlStats, "un=" + sessionU + "&pn=2" + "&ua=" + button + "&sn=" + registrationId);
	        return null;
        }
		
	}
	
}
