/*
 * Fetches a list of facts as JSON for the current session token on a background thread and adds
 * each one to a vertical container as a colored bulleted line followed by a blank spacer line.
 * onCreate starts a DidYouKnowLoadTask. Its loadFacts builds the URL from the saved token,
 * downloads the response and walks its "beamedidyouknow" array. For each fact it posts an
 * AddFactView to the UI thread, which creates the views and adds them.
 */
package com.garnolia.beame.views;

import android.content.Context;
import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnolia.beame.R;
import com.garnolia.beame.state.ActivityHolder;

import app.webservice.ApiEndpoints;
import app.webservice.RemoteDataLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DidYouKnowActivity extends Activity
{
	Activity activity;
	/**
	 * Static, rebuilt by every load from the current session token.
	 */
	private static String url;
	
	private ArrayList<String> beamelist  = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_did_you_know);
		activity = this;
		// Keep a reference to the current activity for app-wide use.
		ActivityHolder.activity = this;

		// Loading starts only after setContentView, since the posted views are added to
		// content_view in this layout.
		DidYouKnowLoadTask loadTask = new DidYouKnowLoadTask();
		loadTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_did_you_know, menu);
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
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	class DidYouKnowLoadTask extends AsyncTask<Void, Void, ArrayList<String>>
	{
		JSONArray beamestatuses = null;

		@Override
		protected ArrayList<String> doInBackground(Void... params)
		{
			// Runs on the worker thread, so the download and JSON parsing stay off the UI thread.
			return loadFacts(params);
		}

		protected ArrayList<String> loadFacts(Void... params)
		{
			// Without a saved token the literal "NOT FOUND!" is passed to buildDidYouKnowUrl.
			String sessionToken = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE)
                                                         .getString("session_token", "NOT FOUND!");
			url = ApiEndpoints.buildDidYouKnowUrl(sessionToken);

			JSONObject beameFacts = RemoteDataLoader.fetchJson(url);
			String fact;
			try{
				final LinearLayout contentView  = (LinearLayout) findViewById(R.id.content_view);
		        // A null response, a missing "beamedidyouknow" array or an element without
		        // "DidYouKnow" throws. The catch below prints the error and ends the loop, and
		        // facts already posted stay on screen.
		        JSONArray facts = beameFacts.getJSONArray("beamedidyouknow");
		        for (int i = 0; i < facts.length(); i++)
		        {
		        	fact = facts.getJSONObject(i).getString("DidYouKnow");
		            
		            AddFactView task = new AddFactView(fact, contentView);
		    		// Views may only be changed on the UI thread, so each fact is posted as its
		    		// own Runnable; the posts run in order, which keeps the facts in array order.
		    		runOnUiThread(task);
		        	
		        }
	        } 
			catch(Exception e)
			{
	            e.printStackTrace();
            }

			return beamelist;
		}
		

	}

	private class AddFactView implements Runnable
	{
		String fact;
		LinearLayout contentView;
		
		public AddFactView(String text, LinearLayout contentView) {
			fact= text;
			this.contentView = contentView;
		}
       
		@Override
		public void run()
		{
		    
       	    // t shows the fact; t2 holds a single space and serves as a gap line after it.
       	    TextView t = new TextView(activity);
			TextView t2 = new TextView(activity);
			t2.setText(" ");
			LinearLayout.LayoutParams lp1 = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                            					  LinearLayout.LayoutParams.WRAP_CONTENT);
    	    t2.setLayoutParams(lp1);
			// Example: a fact "X" appears as "* X" at size 17 (sp) in a fixed hex color, stretched
			// to the full width of the container.
			t.setText("* "+fact);
			t.setTextSize(17);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					                                                      LinearLayout.LayoutParams.WRAP_CONTENT);
			t.setTextColor(Color.parseColor("#E75D19"));
			t.setLayoutParams(lp2);
			
			// The fact is added before its spacer, so each entry is followed by a blank line.
			contentView.addView(t);
			contentView.addView(t2);
		}
	}

}
