/*
 * Runs the app's fullscreen navigation page. Its login button and coloured bubbles float in
 * animation loops that each restart from their own onAnimationEnd. Touches on the login button,
 * the guest bubble and the value-added button share one pattern: ACTION_DOWN stores the view
 * bounds, an ACTION_MOVE outside them sets that button's cancel flag, and ACTION_UP posts the
 * action to a main-thread Handler unless the gesture was cancelled. Login state comes from the
 * "BeameSessionPrefs" shared preferences, and onResume rereads it to pick the login button's image
 * and target and to show or hide guest mode. Opening the page and most button actions report a
 * usage statistic through UsageStatsTask, which posts a form string to urlStats on a worker
 * thread.
 */
package com.garnolia.beame;

import CustomObjects.SquareButton;
import CustomObjects.SquareImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import applicationUtilities.AppUtilities;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.dialog.InfoDialog;
import com.garnolia.framework.util.PushNotificationUtil;

import touch.TouchHelper;

import app.webservice.ApiEndpoints;
import app.webservice.HttpClient;
import app.webservice.ServiceStatusMonitor;

import org.json.JSONObject;

/**
 * View references are fields because the anonymous animation and touch listeners built in the
 * setup methods keep using them long after those methods return.
 */
public class NavigationPage extends BaseActivity {

	/**
	 * Obtained in onCreate from VIBRATOR_SERVICE and used by every bubble's click listener.
	 */
	Vibrator vibrator;

	/**
	 * Vibration length in milliseconds, the unit Vibrator.vibrate(long) takes, so each bubble tap
	 * buzzes for 50 ms.
	 */
	int vibrationTime = 50;

	// Main App Buttons
	SquareButton loginButtonView;
	/**
	 * Kept as fields so the click and animation-end listeners created in initBubbles can restart
	 * animations on these views later.
	 */
	SquareImage loginButtonImageView, yellowBubbleImageView, blueBubbleImageView, firstOrangeBubbleImageView, secondOrangeBubbleImageView,
			firstPurpleBubbleImageView, secondPurpleBubbleImageView, darkPurpleBubbleImageView;
	/**
	 * Cancel flag for the login button's current gesture. An ACTION_MOVE outside the button's
	 * bounds sets it, and the next ACTION_UP clears it, so the following touch starts uncancelled.
	 * It is shared by both listener variants that setupLoginButton can install.
	 */
	Boolean loginFunction = false;
	/**
	 * Its onAnimationEnd hands this same listener to each freshly loaded animation, so the login
	 * button's float keeps repeating for as long as the views animate.
	 */
	AnimationListener loginButtonAnimationListener;

	SquareImage peepingTomImageView;
	ImageView jumpingJackImageView;

	/**
	 * Assigned in onCreate so inner classes such as the guest-menu runnable can start activities
	 * from this page.
	 */
	Activity activity;

	// Services
	public static String urlStats;

	/**
	 * A window feature has to be requested before content is added, so requestWindowFeature and
	 * the fullscreen flags come before setContentView. super.onCreate runs between them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		/*
		 * Remove title bar
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/*
		 * Remove notification bar
		 */
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);

		// In this class, resource lookups are preceded by an AppUtilities init call of the
		// matching kind (layouts, ids, anims, drawables, strings). Keep that pairing when adding a
		// lookup.
		AppUtilities.initLayouts();
		setContentView(R.layout.activity_navigation_page);

		AppUtilities.initIds();
		yellowBubbleImageView = (SquareImage) findViewById(R.id.yellow_bubble);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// A no-argument Handler binds to the looper of the thread that creates it, here the main
		// thread. Runnables posted to it from touch listeners therefore run on the UI thread after
		// the current touch event has been handled.
		Handler mHandler = new Handler();
		activity = this;
		// This must be set before showGeneralMessageFromPush, because the dialog there is built on
		// ActivityHolder.activity.
		ActivityHolder.activity = this;

		// Must be set before the first UsageStatsTask executes, because the task reads this static
		// field from its worker thread.
		urlStats = ApiEndpoints.buildStatsUrl();

		// Reports that the page was opened. A new task object is created for every report because
		// an AsyncTask instance can be executed only once.
		new UsageStatsTask().execute("Navigation");

		// Fills loginButtonView and loginButtonImageView. setupLoginButton, which onResume calls
		// after onCreate, attaches its listener to loginButtonView and depends on this having run
		// first.
		startLoginButtonAnimation(this, mHandler);
		setupGuestLoginButton(mHandler);
		initBubbles(this);
		// Called here and again in onResume, so the guest bubble follows any change to the stored
		// session made while the page was in the background.
		updateBubbleVisibility();
		setupValueAddedButton(mHandler);

		// if notification is switched on, show the GM message
		showGeneralMessageFromPush();

		// Hands the shared monitor instance a main-thread Handler, this activity, the
		// connection-error and slow-connection layouts, and the connectionClicker frame.
		ServiceStatusMonitor monitor = ServiceStatusMonitor.getInstance();
		Handler handler = new Handler();
		AppUtilities.initIds();
		LinearLayout connectionErrorLayout = (LinearLayout) findViewById(R.id.connectionError);
		AppUtilities.initIds();
		LinearLayout slowConnectionLayout = (LinearLayout) findViewById(R.id.slowConnection);
		AppUtilities.initIds();
		monitor.bindLayouts(handler, this, connectionErrorLayout, slowConnectionLayout,
				(FrameLayout) findViewById(R.id.connectionClicker));

	}

	/**
	 * A single Animation object is set on both the button and its text image so the two float
	 * together. When it ends, the listener loads a fresh copy of float_login_button, gives it the
	 * same listener and starts it on both views, which repeats the loop.
	 */
	private void startLoginButtonAnimation(Activity activity, Handler handler) {

		AppUtilities.initIds();
		loginButtonView = (SquareButton) findViewById(R.id.loginButton);
		AppUtilities.initIds();
		loginButtonImageView = (SquareImage) findViewById(R.id.loginButtonText);

		AppUtilities.initAnims();
		Animation loginButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.float_login_button);

		loginButtonAnimationListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_login_button);
				animationBubble.setAnimationListener(this);
				loginButtonView.startAnimation(animationBubble);
				loginButtonImageView.startAnimation(animationBubble);
			}
		};
		loginButtonAnimation.setAnimationListener(loginButtonAnimationListener);

		// setAnimation only attaches the animation, which runs as the views are drawn. The
		// restarts in onAnimationEnd use startAnimation to begin at once.
		loginButtonView.setAnimation(loginButtonAnimation);
		loginButtonImageView.setAnimation(loginButtonAnimation);
	}

	/**
	 * Sets up seven bubbles with one pattern. Each gets a float animation whose onAnimationEnd
	 * reloads the same resource and restarts it with the same listener. Each also gets a click
	 * listener that vibrates, switches to pop_bubble and returns to floating when that ends. Some
	 * bubbles share float resources: the first orange uses the blue float, the first purple the
	 * yellow float, and the second purple and dark purple both use float_first_purple_bubble.
	 */
	private void initBubbles(final Activity activity) {

		// Blue Bubble
		AppUtilities.initIds();
		blueBubbleImageView = (SquareImage) findViewById(R.id.blue_bubble);
		AppUtilities.initAnims();
		Animation blueBubbleBubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_blue_bubble);

		blueBubbleBubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_blue_bubble);
				animationBubble.setAnimationListener(this);
				blueBubbleImageView.startAnimation(animationBubble);
			}

		});

		blueBubbleImageView.setAnimation(blueBubbleBubbleAnimation);
		blueBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				blueBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				blueBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);
				AppUtilities.initAnims();
				// This listener puts the bubble back into its float loop. Because it passes itself
				// to the new float animation, every later float end restarts floating through this
				// same listener.
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_blue_bubble);
						animationBubble.setAnimationListener(this);
						blueBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				blueBubbleImageView.setAnimation(slide);
			}
		});

		// Yellow Bubble
		AppUtilities.initIds();
		yellowBubbleImageView = (SquareImage) findViewById(R.id.yellow_bubble);
		AppUtilities.initAnims();
		Animation bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_yellow_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_yellow_bubble);
				animationBubble.setAnimationListener(this);
				yellowBubbleImageView.startAnimation(animationBubble);
			}

		});

		yellowBubbleImageView.setAnimation(bubbleAnimation);
		yellowBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				yellowBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				yellowBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);
				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_yellow_bubble);
						animationBubble.setAnimationListener(this);
						yellowBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				yellowBubbleImageView.setAnimation(slide);
			}
		});

		// First Orange Bubble
		AppUtilities.initIds();
		firstOrangeBubbleImageView = (SquareImage) findViewById(R.id.first_orange_bubble);
		AppUtilities.initAnims();
		// Reassigning bubbleAnimation does not affect bubbles already set up, since each of them
		// received its own Animation object through setAnimation. Only the bubble configured next
		// uses the new value.
		bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_blue_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_blue_bubble);
				animationBubble.setAnimationListener(this);
				firstOrangeBubbleImageView.startAnimation(animationBubble);
			}

		});

		firstOrangeBubbleImageView.setAnimation(bubbleAnimation);
		firstOrangeBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				firstOrangeBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				firstOrangeBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);

				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_blue_bubble);
						animationBubble.setAnimationListener(this);
						firstOrangeBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				firstOrangeBubbleImageView.setAnimation(slide);

				// Open Beame Buy Activity
				new UsageStatsTask().execute("Navigation - Buy a Beame Button");
				// The first orange bubble is the only bubble whose click does more than animate:
				// it logs a stat and opens BuyBeameActivity in the same click, without waiting for
				// the pop animation to finish.
				Intent buyBeameInfoPage = new Intent(activity, BuyBeameActivity.class);
				activity.startActivity(buyBeameInfoPage);
			}
		});

		// Second Orange Bubble
		AppUtilities.initIds();
		secondOrangeBubbleImageView = (SquareImage) findViewById(R.id.second_orange_bubble);
		AppUtilities.initAnims();
		// The second orange bubble is the one bubble here with a float resource named after itself
		// that no other bubble shares.
		bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_second_orange_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_second_orange_bubble);
				animationBubble.setAnimationListener(this);
				secondOrangeBubbleImageView.startAnimation(animationBubble);
			}

		});

		secondOrangeBubbleImageView.setAnimation(bubbleAnimation);
		secondOrangeBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				secondOrangeBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				secondOrangeBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);

				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_second_orange_bubble);
						animationBubble.setAnimationListener(this);
						secondOrangeBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				secondOrangeBubbleImageView.setAnimation(slide);
			}
		});

		// First Purple Bubble
		AppUtilities.initIds();
		firstPurpleBubbleImageView = (SquareImage) findViewById(R.id.first_purple_bubble);
		AppUtilities.initAnims();
		bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_yellow_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_yellow_bubble);
				animationBubble.setAnimationListener(this);
				firstPurpleBubbleImageView.startAnimation(animationBubble);
			}

		});

		firstPurpleBubbleImageView.setAnimation(bubbleAnimation);
		firstPurpleBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				firstPurpleBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				firstPurpleBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);

				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_yellow_bubble);
						animationBubble.setAnimationListener(this);
						firstPurpleBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				firstPurpleBubbleImageView.setAnimation(slide);
			}
		});

		// Second Purple Bubble
		AppUtilities.initIds();
		secondPurpleBubbleImageView = (SquareImage) findViewById(R.id.second_purple_bubble);
		AppUtilities.initAnims();
		bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_first_purple_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_first_purple_bubble);
				animationBubble.setAnimationListener(this);
				secondPurpleBubbleImageView.startAnimation(animationBubble);
			}

		});

		secondPurpleBubbleImageView.setAnimation(bubbleAnimation);
		secondPurpleBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				secondPurpleBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				secondPurpleBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);

				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_first_purple_bubble);
						animationBubble.setAnimationListener(this);
						secondPurpleBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				secondPurpleBubbleImageView.setAnimation(slide);
			}
		});

		// Dark Purple Bubble
		AppUtilities.initIds();
		darkPurpleBubbleImageView = (SquareImage) findViewById(R.id.purple_bubble);
		AppUtilities.initAnims();
		bubbleAnimation = AnimationUtils.loadAnimation(this, R.anim.float_first_purple_bubble);

		bubbleAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Restart the floating animation
				AppUtilities.initAnims();
				Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_first_purple_bubble);
				animationBubble.setAnimationListener(this);
				darkPurpleBubbleImageView.startAnimation(animationBubble);
			}

		});

		darkPurpleBubbleImageView.setAnimation(bubbleAnimation);
		darkPurpleBubbleImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// do something when the button is clicked
				AppUtilities.initAnims();
				darkPurpleBubbleImageView.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.pop_bubble));
				darkPurpleBubbleImageView.animate();
				// Vibrate on bubble touch
				vibrator.vibrate(vibrationTime);

				AppUtilities.initAnims();
				Animation slide = AnimationUtils.loadAnimation(activity, R.anim.pop_bubble);
				slide.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						AppUtilities.initAnims();
						Animation animationBubble = AnimationUtils.loadAnimation(activity, R.anim.float_first_purple_bubble);
						animationBubble.setAnimationListener(this);
						darkPurpleBubbleImageView.startAnimation(animationBubble);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
				darkPurpleBubbleImageView.setAnimation(slide);
			}
		});
	}

	/**
	 * Posts the message, then calls getResponse and getResponseText and discards both results. Any
	 * exception is swallowed, so a failed report is silent and never reaches the caller. This does
	 * network I/O and is called only from UsageStatsTask's background method.
	 */
	private void sendMessage(String urlString, String message) {

		try {
			HttpClient client = new HttpClient();
			client.post(urlString, message);
			client.getResponse();
			client.getResponseText();
		} catch (Exception e) {
		}
	}

	/**
	 * Expects exactly one argument, the action label, which must be a String because
	 * doInBackground casts parameter[0]. It always returns null and defines no onPostExecute, so
	 * nothing comes back to the UI.
	 */
	private class UsageStatsTask extends AsyncTask<Object, Object, Object> {

		/** Sends the usage statistic in a worker thread. */
		@Override
		protected Object doInBackground(Object... parameter) {

			String userAction = (String) parameter[0];

			SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
			// When no user has been stored, the default "NOT FOUND!" is sent as the username.
			String username = sharedPref.getString("session_username", "NOT FOUND!");
			String serviceNotificationId = PushNotificationUtil.getRegistrationId();

			// For a guest session opening this page, this builds "un=Demo
			// Guest&pn=2&ua=Navigation&sn=" followed by the push registration id. The parts are
			// joined exactly as they are.
			String message = "un=" + username + "&pn=2&ua=" + userAction + "&sn=" + serviceNotificationId;
			sendMessage(NavigationPage.urlStats, message);
			return null;
		}
	}

	/**
	 * Gives the guest bubble text a drag-out-to-cancel touch handler, tracked in
	 * guestLoginFunction. A release that was not cancelled posts OpenGuestMenu to the Handler, so
	 * the launch happens after the touch event has been handled.
	 */
	private void setupGuestLoginButton(Handler mHandler) {

		AppUtilities.initIds();
		findViewById(R.id.orange_ClientExperience_bubbleText).setOnTouchListener(new OnTouchListener() {

			private Rect rect;

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// if touched down set the rect boundary in which the touch event should
					// occur to cancel the click
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					// Returning true claims the gesture, so the MOVE and UP events of this touch
					// are delivered to this listener as well.
					return true;
				case MotionEvent.ACTION_UP:
					// guestLoginFunction is true only if a MOVE left the bounds during this
					// gesture. It is cleared right after, so the next touch is judged on its own.
					if (!guestLoginFunction) {
						mHandler.post(new OpenGuestMenu());
						// open guest menu of the app
					}
					guestLoginFunction = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// the touch left the button bounds, so the click is cancelled
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						// The bounds are in parent coordinates while getX and getY are relative to
						// the view, hence the getLeft and getTop offsets. Example: with bounds
						// 100..300 by 200..260, a finger at local x 250 maps to 350, which is
						// outside, so the tap is cancelled. Rect.contains counts the right and
						// bottom edges as outside.
						guestLoginFunction = true;
						return true;
					}
					return false;
				}
				return false;
			}

			// saveGuestSession commits synchronously before MainActivity is started, so the new
			// activity finds the guest values already stored.
			class OpenGuestMenu implements Runnable {

				@Override
				public void run() {
					new UsageStatsTask().execute("Navigation - Guest Login Button");
					saveGuestSession();
					activity.startActivity(new Intent(activity, MainActivity.class));
				}
			}
		});

	}

	/**
	 * Makes the value-added button visible and gives it the same drag-out-to-cancel handling as
	 * the guest bubble, tracked in valueAddedFunction. A release that was not cancelled posts a
	 * stat report and then opens the value-added web page.
	 */
	private void setupValueAddedButton(Handler mHandler) {

		AppUtilities.initIds();
		((SquareImage) findViewById(R.id.valueaddedoptionsNavigationButton)).setVisibility(View.VISIBLE);

		AppUtilities.initIds();
		findViewById(R.id.valueaddedoptionsNavigationButton).setOnTouchListener(new OnTouchListener() {

			private Rect rect;

			@SuppressWarnings("deprecation")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// if touched down set the rect boundary in which the touch event should
					// occur to cancel the click
					rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					return true;
				case MotionEvent.ACTION_UP:
					if (!valueAddedFunction) {
						mHandler.post(new OpenValueAddedPage());
						// open the value added services page
					}
					valueAddedFunction = false;
					break;
				case MotionEvent.ACTION_MOVE:
					// the touch left the button bounds, so the click is cancelled
					if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
						valueAddedFunction = true;
						return true;
					}
					return false;
				}
				return false;
			}

			class OpenValueAddedPage implements Runnable {

				@Override
				public void run() {
					new UsageStatsTask().execute("Navigation - Value Added Services Button");
					openValueAddedServices();
				}
			}
		});

	}

	/**
	 * Passes the ValueAddedServicesWebSite string resource and a fixed title to WebViewActivity as
	 * the urlToLoad and title extras. Any exception, for example when the activity cannot be
	 * started, shows a short toast instead of crashing the page.
	 */
	private void openValueAddedServices() {
		try {
			Intent intentWebView = new Intent(this, WebViewActivity.class);
			Resources resources = getResources();
			AppUtilities.initStrings();
			intentWebView.putExtra("urlToLoad", resources.getString(R.string.ValueAddedServicesWebSite));
			intentWebView.putExtra("title", "Value Added Services");
			startActivity(intentWebView);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Sorry, we cannot open this request for you.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This is the cancel flag for the guest entry; it works the same way as loginFunction.
	 */
	private Boolean guestLoginFunction = false;

	/**
	 * Cancel flag for the value-added button. It is set when a drag leaves the button's bounds and
	 * cleared on release, like the other two flags.
	 */
	private Boolean valueAddedFunction = false;

	/**
	 * clear followed by the first commit wipes every key, so nothing from an earlier real login,
	 * such as its token or auto-login setting, carries into guest mode. The guest token written
	 * afterwards is 6 characters long and auto-login is false. updateBubbleVisibility and
	 * setupLoginButton therefore still treat the guest as not logged in.
	 */
	private void saveGuestSession() {

		// The same "BeameSessionPrefs" file is read by the login checks and by the stats task.
		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();

		// cleanout before saving
		editor.clear();
		editor.commit();
		// save the setup
		editor.putString("session_token", "999999");
		editor.putString("session_username", "Demo Guest");
		editor.putString("session_email", "");
		editor.putString("session_matrixclientid", "547247");
		editor.putString("session_phone_type", "android");
		editor.putString("session_email_guest", "guest@demo.example");
		editor.putBoolean("session_login_automatically", false);
		editor.putBoolean("session_guestMode", true);
		// commit writes synchronously, so the guest values are stored before OpenGuestMenu goes on
		// to start MainActivity.
		editor.commit();
	}

	/**
	 * Uses the same logged-in test as setupLoginButton: a stored token longer than 15 characters
	 * together with auto-login on. The default "NOT FOUND!" is 10 characters, so a missing token
	 * counts as logged out. A logged-in user sees neither the guest bubble text nor the third
	 * orange bubble.
	 */
	private void updateBubbleVisibility() {

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
		String sessionToken = sharedPref.getString("session_token", "NOT FOUND!");
		Boolean autoLogin = sharedPref.getBoolean("session_login_automatically", false);

		if (sessionToken.length() > 15 && autoLogin) {
			// logged in: Guest mode hidden
			AppUtilities.initIds();
			((SquareImage) findViewById(R.id.orange_ClientExperience_bubbleText)).setVisibility(View.GONE);
			AppUtilities.initIds();
			findViewById(R.id.third_orange_bubble).setVisibility(View.GONE);

		} else {
			// not logged in: Guest mode visible
			AppUtilities.initIds();
			((SquareImage) findViewById(R.id.orange_ClientExperience_bubbleText)).setVisibility(View.VISIBLE);
			AppUtilities.initIds();
			findViewById(R.id.third_orange_bubble).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows an InfoDialog only when the launching intent carries ShowGM true and an "extras"
	 * bundle. The header comes from the "hdr" field of the JSON string stored under "extra", and
	 * the body from the bundle's "message". Malformed JSON or a missing "hdr" throws inside the
	 * try, the stack trace is printed, and no dialog appears.
	 */
	private void showGeneralMessageFromPush() {

		// if notification is switched on, show the GM message
		if (getIntent().getBooleanExtra("ShowGM", false)) {
			if (getIntent().getBundleExtra("extras") != null) {
				Bundle bundle = getIntent().getBundleExtra("extras");
				String jsonData = (String) bundle.get("extra");
				try {
					JSONObject jsonObject = new JSONObject(jsonData);
					InfoDialog dialog = new InfoDialog(jsonObject.getString("hdr"), bundle.getString("message"), ActivityHolder.activity);
					dialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs after onCreate and on every return to the page, so the login button's image and target
	 * and the guest bubble's visibility match the currently stored session.
	 * ActivityHolder.activity is set again so it points at this page whenever the page comes back
	 * to the front.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupLoginButton();
		updateBubbleVisibility();
		ActivityHolder.activity = this;
	}

	/**
	 * Rebuilds the login button's touch listener from the stored session on every call. When
	 * logged in, it shows enter_text, and a release opens MainActivity with guest mode switched
	 * off. Otherwise it shows login_text and opens LoginActivity. Both variants share
	 * loginFunction as their cancel flag, and unlike the other buttons their ACTION_DOWN case
	 * breaks and returns false.
	 */
	private void setupLoginButton() {

		final Activity activity = this;

		OnTouchListener eventListner;

		// Created on the main thread during onResume, so posted launches run on the UI thread
		// after the touch event returns.
		final Handler mHandler = new Handler();

		String sessionToken;
		Boolean autoLogin;

		SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
		sessionToken = sharedPref.getString("session_token", "NOT FOUND!");
		autoLogin = sharedPref.getBoolean("session_login_automatically", false);

		if (sessionToken.length() > 15 && autoLogin) {
			AppUtilities.initIds();
			SquareImage loginTextImageView = (SquareImage) findViewById(R.id.loginButtonText);
			Resources resources = getResources();
			AppUtilities.initDrawables();
			loginTextImageView.setImageDrawable(resources.getDrawable(R.drawable.enter_text));

			eventListner = new OnTouchListener() {

				private Rect rect;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// if touched down set the rect boundary in which the touch event
						// should
						// occur to cancel the click
						rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						break;
					case MotionEvent.ACTION_UP:

						// In this branch the stat is sent on every release, including one
						// cancelled by dragging out. The login-text branch reports only from
						// inside its posted runnable.
						new UsageStatsTask().execute("Navigation - Login Button");

						if (!loginFunction) {
							mHandler.post(new Runnable() {

								// Leave guest mode and open the main Activity
								public void run() {

									// leave guest mode
									SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = sharedPref.edit();
									// Only session_guestMode changes here; the token and all other
									// session keys keep their stored values.
									editor.putBoolean("session_guestMode", false);
									editor.commit();

									activity.startActivity(new Intent(activity, MainActivity.class));
								}
							});
							// Returns the inverse of TouchHelper.shouldIgnoreTouch. The runnable
							// is already posted in either case, and loginFunction is left as is
							// because it had to be false to reach this point.
							return !TouchHelper.shouldIgnoreTouch();
						}
						loginFunction = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// the touch left the button bounds, so the click is cancelled
						if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
							loginFunction = true;
							return true;
						}
						return false;
					}
					return false;
				}
			};
		} else {
			AppUtilities.initIds();
			SquareImage loginTextImageView = (SquareImage) findViewById(R.id.loginButtonText);
			Resources resources = getResources();
			AppUtilities.initDrawables();
			loginTextImageView.setImageDrawable(resources.getDrawable(R.drawable.login_text));

			eventListner = new OnTouchListener() {

				private Rect rect;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// if touched down set the rect boundary in which the touch event
						// should
						// occur to cancel the click
						rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						break;
					case MotionEvent.ACTION_UP:

						if (!loginFunction) {
							mHandler.post(new Runnable() {

								// Open the login Activity
								public void run() {

									// The stat is reported only when the release was not
									// cancelled, because it runs inside the posted runnable.
									new UsageStatsTask().execute("Navigation - Login Button");

									activity.startActivity(new Intent(activity, LoginActivity.class));
								}
							});
							return !TouchHelper.shouldIgnoreTouch();
						}
						loginFunction = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// the touch left the button bounds, so the click is cancelled
						if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
							loginFunction = true;
							return true;
						}
						return false;
					}

					return false;
				}
			};
		}

		// Replaces any listener attached by an earlier onResume, so only the variant chosen by the
		// latest session check handles touches.
		loginButtonView.setOnTouchListener(eventListner);

	}

}
