/*
 * Shows a scrollable list of competitions fetched from the server and lets the user open each one
 * by tapping its image. onCreate sets the layout and starts CompetitionsLoadTask, which downloads
 * and parses the JSON list on a background thread and hands it to showCompetitions on the UI
 * thread. It also starts StatsTask, which posts a usage record for this screen. showCompetitions
 * builds two rows per competition and gives each image a looping, randomly chosen floating
 * animation plus a touch listener that dials, e-mails or opens a link, depending on the
 * competition's type. The activity stores itself in ActivityHolder on create and resume, so other
 * components can reach the screen in front.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.RemoteDataLoader;

import applicationUtilities.AppUtilities;
import applicationUtilities.DensityUtils;
import applicationUtilities.ImageLoader;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.util.PushNotificationUtil;

import model.Competition;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeameCompetitionsActivity extends BaseActivity {
	/**
	 * Set by CompetitionsLoadTask from the session token on each load; being static, it is shared
	 * by every instance of this activity.
	 */
	public static String url;
	/**
	 * Must be assigned before StatsTask runs, because its background step reads it; onCreate sets
	 * it just before starting the task.
	 */
	public static String urlStats;
	
	
	Activity activity;
	ScrollView scrollview;
	
	/**
	 * Filled by CompetitionsLoadTask and passed to showCompetitions; items are only appended, and
	 * nothing in this class clears the list.
	 */
	private ArrayList<Competition> competitionlist = new ArrayList<Competition>();
	JSONArray beamecompetitions = null;

	/**
	 * The response object holds an array under the wrapper key, and each element is read with all
	 * six field keys below.
	 */
	private static final String TAG_JsonWrapperName  	  	    = "beamecompetitions";
	private static final String TAG_competitionid				= "competitionid";
	private static final String TAG_competitiontitle			= "competitiontitle";
	private static final String TAG_competitiondetails			="competitiondetails";
	private static final String TAG_competitiontypedescription	="competitiontypedescription";
	private static final String TAG_locationofimage				= "locationofimage";
	private static final String TAG_competitiondescription		= "competitiondescription";
	
	/**
	 * Posts msg as the body to URL and reads the response without using it; any exception, a
	 * network error included, is swallowed, so the calling background task ends quietly.
	 */
	private  void postRequest(String URL, String msg){

     	try {
   			HttpClient  hc = new HttpClient();
			hc.post(URL, msg);
			hc.getResponse();
			hc.getResponseText();
     	
     	} catch (Exception e){
     		
     	}
  
	}
	
	

	

    /**
     * Must run on the UI thread because it replaces the content view; CompetitionsLoadTask calls
     * it from onPostExecute.
     */
    public void showCompetitions(final ArrayList<Competition> competitions) {
		AppUtilities.enterScreen();
		setContentView(R.layout.activity_dynamic_buttons);
		AppUtilities.exitScreen();
	    // A ScrollView takes a single child, so every row goes into the vertical layout added just
	    // below.
	    scrollview =  (ScrollView) findViewById(R.id.dynamicscrollview);
		LinearLayout mainCompetitionLayout = new LinearLayout(this);
		
		mainCompetitionLayout.setOrientation(LinearLayout.VERTICAL);
		scrollview.addView(mainCompetitionLayout);
		
        // One generator serves the whole list, so each image draws its own animation index.
        final Random randomGenerator = new Random();
        final int[] floatingAnimationArray = new int[] {
				R.anim.float_competition_button,
				R.anim.float_blue_bubble,
				R.anim.float_first_purple_bubble,
				R.anim.float_second_orange_bubble,
				R.anim.float_yellow_bubble };
				
		AppUtilities.prepareImageCache();
		AppUtilities.prepareImageCache();
		AppUtilities.prepareImageCache();
		AppUtilities.prepareImageCache();
		AppUtilities.prepareImageCache();
		
		 // Each competition adds a title row, then a row with a spacer, the image, the description
		 // and an empty text view; an empty list leaves only the empty vertical layout.
		 for (int i=0; i < competitions.size(); i++) {

		    	
		    // row layout that shows the competition title
	    	   LinearLayout titleRowLayout = new LinearLayout(this);
	    	   
	    	// this view will put padding from left
			   TextView tvleft = new TextView(this);
			
			// this will show the competition title
	    	   TextView tvTitle = new TextView(this);
			   
			   
			   titleRowLayout.setOrientation(LinearLayout.HORIZONTAL);
	
			   
			    // apply padding from left
	    	   tvleft.setWidth(150);
			   
	    	    // give it an id equal to its index.
			    tvTitle.setId(i);
			    tvTitle.setTypeface(null, Typeface.NORMAL);
			    tvTitle.setTypeface(null, Typeface.BOLD);
			    tvTitle.setTextSize(20);
			    
			   // show the competition title
			    tvTitle.setText(competitions.get(i).getTitle());
			    
			    tvTitle.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

			    // add the padding and title views to the row layout
			    titleRowLayout.addView(tvleft);	
	    		titleRowLayout.addView(tvTitle);

	    	    // add this row layout to the main layout
	    		mainCompetitionLayout.addView(titleRowLayout);
	       
	    		LinearLayout buttonslayout = new LinearLayout(this);
	    				 
	    				 // row layout for the image and the description
	    		buttonslayout.setOrientation(LinearLayout.HORIZONTAL);
	    				 
	    				 // add it to the main layout
	    		mainCompetitionLayout.addView(buttonslayout);
	    				 	    	
	    		TextView tvleft1 = new TextView(this);
	    				
	    		// apply padding from left

	    		tvleft1.setWidth(30);
	    				 	    		        
	    			    // add the padding view to the row layout
	    		buttonslayout.addView(tvleft1);	
	    		
	    		AppUtilities.prepareImageView();
	    		
	    		final ImageView imageView  = new ImageView(this);
	    		
	    		// give it an id equal to its index.
	    		imageView.setId(i);
	    		
	    		String imgurl = competitions.get(i).getImageLocation();
	    		
	    		ImageLoader imageLoader =new ImageLoader(getApplicationContext());
				
				int placeholderImage = R.drawable.placeholder;
					   
                   // download and set image
				imageLoader.load(imgurl, placeholderImage, imageView);
	    		
 
	    		
	    	    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	    buttonslayout.addView(imageView, DensityUtils.dpToPx(this, 125), DensityUtils.dpToPx(this, 125));
				// The field is overwritten on every pass and ends up holding the last image; the
				// listener uses the local copy, so each listener restarts its own view.
				this.floatCompetitionsImageView = imageView;
				final ImageView floatUpImageView = floatCompetitionsImageView;
				
				// generate random index
				int randomIndex = randomGenerator.nextInt(floatingAnimationArray.length);
				int animId = floatingAnimationArray[randomIndex];
				
				// load animation of array index, which is random
				final Animation floatingAnim = AnimationUtils.loadAnimation(this, animId);
				
				// same animation play again
				final BeameCompetitionsActivity owner = this;
				// When an animation ends, the listener reloads the same resource and registers
				// itself again, so each image keeps floating with the animation it first drew.
				floatingAnim.setAnimationListener(new Animation.AnimationListener() {
					
					
					@Override
					public void onAnimationStart(Animation animation) {
						
					}
					
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// reload the same animation
						Animation newFloatAnim = AnimationUtils.loadAnimation(owner, animId);
						// again register it
						newFloatAnim.setAnimationListener(this);
						// play next animation
						floatUpImageView.startAnimation(newFloatAnim);
					}
				});
				
				// apply above animation to the image
				floatCompetitionsImageView.setAnimation(floatingAnim);
				
				
		    	      
		    	    // this is another tv which will show the competition description
		    	 TextView tv = new TextView(this);
			    	
			    	    // give it an id equal to its index.
			    	 tv.setId(i);
			
					
			    		  // fixed width for the description
			    	    tv.setWidth(500);
				    		    
								   						   
			    		  // normal typeface
				    	 tv.setTypeface(null, Typeface.NORMAL);
								    
			    		 // show the competition description
				    	 tv.setText(competitions.get(i).getDescription());
			
			    				    
			    		    		       
			    		      // add it to the row layout
			    		 buttonslayout.addView(tv);
 
	    	  // Holds no text and only fills the last slot of the row; it shares the index id with
	    	  // the other views of this row.
	    	  final TextView ingnoreMe;
	    	  // Copies the loop index so the listener reads this row's competition rather than the
	    	  // final value of i.
	    	  final int index = i;
	    	  ingnoreMe = new TextView(this);
    		 
			    		 
	    		 // give it an id equal to its index
	    		 ingnoreMe.setId(i);
				    		    		     
	    		 // empty text
	    		 ingnoreMe.setText("");
					    		    		 										   
	    		 // add it to the row layout
	    		 buttonslayout.addView(ingnoreMe);

				  // open the competition by phone, e-mail or link
				  imageView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Only a finished tap opens it; the press is kept so its release comes
						// here, and a scroll cancels it.
						if (event.getAction() != MotionEvent.ACTION_UP) {
							return true;
						}
						String title =  competitions.get(index).getTitle(); 
						String details =competitions.get(index).getDetails();
						String typedescription = competitions.get(index).getTypeDescription();
						
						// Any failure here, such as no app that handles the intent or a null type
						// description, shows the toast instead of ending the activity.
						try {
							Intent intent;
							// The match is exact and case-sensitive; any other value, "phone"
							// included, treats details as a URI to view.
							if (typedescription.equals("Phone")) {
								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("tel:"+details));
							} else if (typedescription.equals("Email")) {
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_EMAIL, new String[] { details });
								intent.putExtra(Intent.EXTRA_SUBJECT, title);
								intent.putExtra(Intent.EXTRA_TEXT, "");
								
								// EXTRA_EMAIL takes an array of addresses; the chooser lets the
								// user pick which mail app sends it.
								intent = Intent.createChooser(intent, "");
								
							} else {

								intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(details));

							}
							startActivity(intent);
						} catch (Exception ex) {
							Toast.makeText(
									getApplicationContext(),
									"Sorry, we cannot open this competition for you.",
									Toast.LENGTH_SHORT).show();
						}
						// After handling the release, false lets the event carry on to any other
						// handlers.
						return false;
					}
					  
				  });
		 }

		    
	}

	

	/**
	 * Returns the stored token, or the literal "NOT FOUND!" when none is saved; the promotions URL
	 * is then built from that string as it stands.
	 */
	protected String getSessionToken() {
		return getApplicationContext().getSharedPreferences("BeameSessionPrefs", MODE_PRIVATE).getString("session_token", "NOT FOUND!");
	}
    
	ImageView floatCompetitionsImageView;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		
		AppUtilities.enterScreen();
		setContentView(R.layout.activity_dynamic_buttons);
		// The list appears later, when showCompetitions rebuilds the view on the UI thread.
		new CompetitionsLoadTask().execute(new Void[0]);
		
		BeameCompetitionsActivity.urlStats = ApiEndpoints.buildStatsUrl();
		// The argument becomes the ua value of the stats post.
		new StatsTask().execute("Competitions");
		// Lets the messaging service show dialogs on this screen; onResume sets it again when the
		// user comes back from another activity.
		ActivityHolder.activity = this;
	}
	@Override
	public void onResume() {
		super.onResume();
		ActivityHolder.activity = this;
	}
	
	/**
	 * A raw AsyncTask, so doInBackground and onPostExecute take Object, cast it and forward to the
	 * typed methods.
	 */
	class CompetitionsLoadTask extends AsyncTask {
		/**
		 * Shadows the activity field of the same name; only this task fills it.
		 */
		JSONArray beamecompetitions = null;
		/**
		 * Runs on the background thread. A missing array or key throws, and the catch ends the
		 * loop, keeping the items added so far, so an empty or partial list comes back instead of
		 * an exception.
		 */
		protected ArrayList<Competition> loadCompetitions(final Void ... arg) {
			url = ApiEndpoints.buildPromotionsUrl(getSessionToken());

			final JSONObject json = RemoteDataLoader.fetchJson(url);
			try {
				beamecompetitions = json.getJSONArray(TAG_JsonWrapperName);
				for (int i = 0; i < beamecompetitions.length(); i++) {
					final JSONObject c = beamecompetitions.getJSONObject(i);

					final String competitionid = c.getString(TAG_competitionid);
					final String competitiontitle = c.getString(TAG_competitiontitle);
					final String competitiondetails = c.getString(TAG_competitiondetails);
					final String competitiontypedescription = c.getString(TAG_competitiontypedescription);
					final String locationofimage = c.getString(TAG_locationofimage);
					final String competitiondescription = c.getString(TAG_competitiondescription);
					
					
					competitionlist.add(new Competition(competitionid, competitiontitle, competitiondetails,competitiontypedescription,locationofimage,competitiondescription));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return competitionlist;
		}

		@SuppressWarnings("unchecked")
		protected void displayCompetitions(final ArrayList<Competition> competitions) {

			super.onPostExecute(competitions);
			showCompetitions(competitions);

		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object[] params) {
			return loadCompetitions((Void []) params);

		}

		@Override
		protected void onPostExecute(Object result) {
			displayCompetitions((ArrayList<Competition>) result);
		}
	}
	private class StatsTask  extends  AsyncTask{

		@Override
		protected Object doInBackground(Object... params) {
	    	   // params[0] is the screen name that onCreate passes in.
	    	   String ua = (String) params[0];
	    	   String un = BeameCompetitionsActivity.this.getApplicationContext().getSharedPreferences("BeameSessionPrefs", MODE_PRIVATE).getString("session_username", "NOT FOUND!");
	    	   String sn = PushNotificationUtil.getRegistrationId();
	    	   // With user name u1 and registration id r, the body is
	    	   // "un=u1&pn=2&ua=Competitions&sn=r"; the values are joined as they are.
	    	   postRequest (BeameCompetitionsActivity.urlStats, "un=" + un +"&pn=2&ua=" + ua + "&sn="+sn);
	    	   return null;
		}
		
	}
	
	
	
}
