/*
 * Shows a full-screen device screen with two image buttons that open the unit status and insurance
 * certificate screens. onCreate hides the title, sets the layout, and stores this instance in both
 * the activity field and ActivityHolder. It then fills the static urlStats and only after that
 * wires the buttons. Each click starts its screen and runs a StatsTask. The task posts the saved
 * session username, the push registration id and the button's label to urlStats.
 */
package com.garnolia.beame.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.garnolia.beame.BeameStatusActivity;
import com.garnolia.beame.InsuranceCertActivity;
import com.garnolia.beame.R;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.beame.fragments.four_icons;
import com.garnolia.framework.util.PushNotificationUtil;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;

public class YourDeviceActivity extends Activity implements com.garnolia.beame.fragments.FourIconsListener{

	
	Activity activity;
	 private ImageButton mStatusButton;
	 private ImageButton mInsureButton;
	 
	 /**
	  * Static and rewritten on every onCreate; StatsTask reads it only when it posts.
	  */
	 public static String urlStats;

	 private void setupNavigationButtons() {	
	        mStatusButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {	            	
	            	Intent i = new Intent(activity, BeameStatusActivity.class);
	    			activity.startActivity(i);
	    			
	    			// This label becomes the ua value in the posted stats body.
	    			new StatsTask().execute("Navigation - Unit Status Button");
	            }
	        });

	        mInsureButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	
	            	Intent i = new Intent(activity, InsuranceCertActivity.class);
	    			activity.startActivity(i);
	    			
	    			new StatsTask().execute("Navigation - Insurance Certificate Button");
	            }
	        });
	 }


	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes ahead of
		// setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_your_device);
		
		activity = this;
		ActivityHolder.activity = this;
		
		
		// Setup navigation
	    mStatusButton = (ImageButton) findViewById(R.id.status_button);
	    mInsureButton = (ImageButton) findViewById(R.id.insure_button);
	 	
		// Assigned before the listeners are attached, so the stats tasks they start find this URL.
		urlStats = ApiEndpoints.buildStatsUrl();
	   
	    setupNavigationButtons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_your_device, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action; every other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	
	   /**
	    * Posts the body to url through HttpClient and reads the response; any exception is caught
	    * and dropped, so a failed post never reaches StatsTask.
	    */
	   private void sendStats(String url, String data)
	    {
		    try
		    {
		        HttpClient httpClient = new HttpClient();
		        httpClient.post(url, data);

		        httpClient.getResponse();
		        httpClient.getResponseText();
		    
		    }
		    catch (Exception ex)
		    {          
		        
		    }
	    	
	    }
		
		/**
		 * Runs the stats post off the main thread; execute must get a String first, since
		 * doInBackground casts arg0[0].
		 */
		private class StatsTask extends AsyncTask {
		    
			@Override
			protected Object doInBackground(Object... arg0) {
				String navString = (String) arg0[0];
				SharedPreferences prefs = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
				// With no saved username this is the literal NOT FOUND!, so the status button
				// sends un=NOT FOUND!&pn=2&ua=Navigation - Unit Status Button&sn= followed by the
				// registration id.
				String userName = prefs.getString("session_username", "NOT FOUND!");
				String deviceId = PushNotificationUtil.getRegistrationId();
				sendStats(urlStats, "un="+userName+"&pn=2&ua="+navString+"&sn="+deviceId);
				return null;
			}
		}
}
