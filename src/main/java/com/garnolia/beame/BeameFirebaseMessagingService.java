/*
 * Receives Firebase data messages and turns them into dialogs, screen launches or system
 * notifications. onMessageReceived routes by the action_key entry: registration confirmations go
 * to PushNotificationUtil, DEVICEFAILURE messages go to handleDeviceFailure, and all others go to
 * handlePushMessage. Both handlers check Framework.isApplicationVisible. In the foreground they
 * show a dialog on the activity stored in ActivityHolder, posted to its UI thread, or start a
 * screen directly; in the background they post a notification whose tap opens the chosen screen.
 * Session state comes from the BeameSessionPrefs preferences, where a missing token reads back as
 * "NOT FOUND!".
 */
package com.garnolia.beame;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.garnolia.beame.model.PushMessage;
import com.garnolia.beame.state.ActivityHolder;
import com.garnolia.framework.Framework;
import com.garnolia.framework.dialog.InfoDialog;
import com.garnolia.framework.util.PushNotificationUtil;

import applicationUtilities.AppUtilities;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BeameFirebaseMessagingService extends FirebaseMessagingService {

	private NotificationManager mNotificationManager;
	/**
	 * Every background device-failure notification uses this id, so a newer one replaces any
	 * earlier one still shown.
	 */
	public static final int NOTIFICATION_ID = 1;
    private static final GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
	private static final Gson gson = gsonBuilder.create();

	String TAG="BeameFirebaseMessagingService";
	/**
	 * Reassigned by handleDeviceFailure for each message.
	 */
	Intent intent;
	NotificationCompat.Builder builder;

	public BeameFirebaseMessagingService() {
	}

	/**
	 * Does nothing without an "extra" entry. It first posts a plain notification of title and
	 * message, then parses extra as a PushMessage and picks the target: the login screen when no
	 * session token is stored, the status screen otherwise.
	 */
	private void handleDeviceFailure(Map<String, String> data){
		Log.d(TAG, "Incoming Device Failure");
		if (data.containsKey("extra")){
			String msgExtra = data.get("extra");
			Log.d(TAG, "Incoming extra value " + msgExtra);
			final String hdrGlobal = data.get("title");
			final String msgGlobal = data.get("message");
			try {
				NotificationHelper notificationHelper = new NotificationHelper(this);
				notificationHelper.setStyle(new NotificationCompat.BigTextStyle().bigText(msgGlobal));
				notificationHelper.buildSmsNotification(hdrGlobal, msgGlobal).show();

				// Malformed JSON throws here and the catch only logs it; the first notification
				// has already been shown by then.
				PushMessage pm = gson.fromJson(msgExtra, PushMessage.class);

				String hdr = pm.getHeader();
				String regNo = pm.getRegNo();
				String pnsName = "";
				String msg = "";
				String session_username = "";

				pnsName = pm.getPnsname();


				// A non-empty "message" replaces the PushMessage's own text; msg stays "" when the
				// key is absent.
				if (data.containsKey("message")) {
					msg = data.get("message");

					if (msg != null && msg.length() > 0) {
						pm.setMessage(msg);
					}
				}



				SharedPreferences prefs = getApplicationContext().getSharedPreferences("BeameSessionPrefs", MODE_PRIVATE);
				String current_session = prefs.getString("session_token", "NOT FOUND!");

				if (current_session.equalsIgnoreCase("NOT FOUND!")) {
					// user not logged in: send him to the login screen, which then shows the Beame status
					intent = new Intent(this, LoginActivity.class);
					intent.putExtra("show_beame_status", true); //Flag used by login activity
				} else {
					// user logged in: take him to the Beame status screen
					intent = new Intent(this, BeameStatusActivity.class);
				}

				ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Only the top task is read, and only for logging; with no task (app closed) the
				// dialog or notification still follows.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				if (!taskInfo.isEmpty()) {
					Log.d("topActivity", "CURRENT Activity ::"
							+ taskInfo.get(0).topActivity.getClassName());

					ComponentName componentInfo = taskInfo.get(0).topActivity;
					componentInfo.getPackageName();
				}

				session_username = prefs.getString("session_username", "NOT FOUND!");

				if (Framework.isApplicationVisible()) // application is in foreground
				{

					// The suffix is added only when the stored user name equals pnsName ignoring
					// case, e.g. "fleet1" and "Fleet1".
					if (!session_username.isEmpty() && pnsName != null && session_username.equalsIgnoreCase(pnsName)) {
						msg = msg + " for vehicle registration: " + regNo;
					}

					if (regNo != null) {
						// The registration_number extra carries the composed message text, not
						// regNo alone.
						intent.putExtra("registration_number", msg);
						intent.putExtra("hdr_global", hdr);
					}

					final String finalMsgGlobal = msg;
					// This message's own screen, whatever a later message puts in the field.
					final Intent viewIntent = intent;
					// onMessageReceived runs off the main thread, so the dialog is built on the
					// stored activity's UI thread.
					ActivityHolder.activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// our dialog code
							AlertDialog.Builder myAlert = new AlertDialog.Builder(
									ActivityHolder.activity, R.style.MyAlertStyle);
							AlertDialog myDialog = myAlert.create();

							myDialog.setTitle(hdr);
							myDialog.setMessage(finalMsgGlobal);

							myDialog.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
							Resources res = ActivityHolder.activity.getResources();
							AppUtilities.logDialogShown();

							myDialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.View),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an
											// existing instance of the target forward, closing the
											// screens above it, instead of stacking a new one.
											viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
											ActivityHolder.activity.startActivity(viewIntent);
										}
									});
							Resources res2 = ActivityHolder.activity.getResources();
							AppUtilities.logDialogShown();

							myDialog.setButton(AlertDialog.BUTTON_NEGATIVE, res2.getString(R.string.Cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
							myDialog.show();
						}
					});

				} else // application is in background
				{
					// Only emptiness is checked here: a missing name reads as the non-empty "NOT
					// FOUND!", so the suffix is added then too.
					if (!session_username.isEmpty()) {
						msg = msg + " for vehicle registration: " + regNo;
					}

					if (regNo != null) {
						intent.putExtra("registration_number", msg);
						intent.putExtra("hdr_global", hdr);
					}

					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The request code is the current time cut to an int, so each notification
					// gets its own PendingIntent; FLAG_CANCEL_CURRENT replaces one with the same
					// code.
					PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

					// Title and text come from the PushMessage, so the registration suffix in msg
					// reaches only the intent extras.
					mBuilder.setContentTitle(pm.getHeader());
					mBuilder.setContentText(pm.getMessage());
					mBuilder.setSmallIcon(android.R.drawable.ic_dialog_alert);
					mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
					mBuilder.setPriority(Notification.DEFAULT_VIBRATE);
					mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					mBuilder.setContentIntent(pendingIntent);
					mBuilder.setAutoCancel(true);

					mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}


		}
	}


	/**
	 * Does nothing unless "message" is present. A message without action_key is not a
	 * GENERALMESSAGE.
	 */
	private void handlePushMessage(Map<String, String> data){

		if (data.containsKey("message")) {

			mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(this, BeameStatusActivity.class);
			intent.putExtra("INCOMING_MESSAGE", "INCOMING_MESSAGE");
			if (data.containsKey("title"))
				intent.putExtra("title", data.get("title"));
			if (data.containsKey("message"))
				intent.putExtra("message", data.get("message"));
			if (data.containsKey("extra"))
				intent.putExtra("extra", data.get("extra"));

			// Null when no extra was sent; the foreground GENERALMESSAGE path then ends in the
			// catch and shows the "Message" dialog.
			final String _extra = data.get("extra");

			if (Framework.isApplicationVisible()) // application is in foreground
			{
				// Compared ignoring case; a null action_key never matches, so such messages open
				// the status screen.
				if ("GENERALMESSAGE".equalsIgnoreCase(data.get("action_key"))) {
					try {
						JSONObject extra_object = new JSONObject(_extra);
						// The title is the "hdr" key of the extra JSON; a missing key or invalid
						// JSON falls to the catch below.
						final InfoDialog generalMessageDialog = new InfoDialog(extra_object.getString("hdr"), data.get("message"), ActivityHolder.activity);
						ActivityHolder.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								generalMessageDialog.show();
							}
						});

					} catch (Exception e) {
						e.printStackTrace();
						ActivityHolder.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final InfoDialog generalMessageDialog = new InfoDialog("Message", data.get("message"), ActivityHolder.activity);
								generalMessageDialog.show();
							}
						});
					}

				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Other foreground messages open the status screen at once, carrying title,
					// message and extra.
					startActivity(intent);
				}
			} else // application is in background
			{
				if ("GENERALMESSAGE".equalsIgnoreCase(data.get("action_key"))) {
					SharedPreferences prefs = getApplicationContext().getSharedPreferences("BeameSessionPrefs", MODE_PRIVATE);
					// Defaults to true when never saved, so MainActivity is chosen unless
					// automatic login has been turned off.
					if (prefs.getBoolean("session_login_automatically", true)) {
						intent = new Intent(this, MainActivity.class);
					} else {
						intent = new Intent(this, LoginActivity.class);
					}
					Bundle extras = new Bundle();
					// Copies every payload entry, so the target screen gets the whole message in
					// one Bundle.
					for (Map.Entry<String, String> entry : data.entrySet()) {
						System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
						extras.putString(entry.getKey(), entry.getValue());
					}
					intent.putExtra("extras", extras);
					intent.putExtra("ShowGM", true);
					Log.wtf("Push Received: ", "Set intent extra");
				}
				// Without "alert", nothing is shown in the background, even though the intent has
				// been prepared.
				if (data.containsKey("alert")) {
					String title = "";

					if (data.containsKey("title")) {

						title = data.get("title");

						try
						{
							if(title == null)
								title = "" ;

							// String.replace swaps every occurrence, not just the first.
							title = title.replace("Early Warning", "GeoLoc");
						}
						catch(Exception e)
						{

						}

					}
					else
					{
						// Used only when the payload has no title key at all.
						title = "GeoLoc Alert";
					}

					String body = data.get("message");

					try
					{
						if(body == null)
							body = "" ;

						body = body.replace("Early Warning", "GeoLoc");
					}
					catch(Exception e)
					{

					}
					NotificationHelper notificationHelper = new NotificationHelper(this);
					notificationHelper.setStyle(new NotificationCompat.BigTextStyle().bigText(body)).buildNotification(intent, title, body).show();
				}
			}
		}
	}

	/**
	 * Only messages with a data payload are handled; the action_key comparisons are exact and
	 * case-sensitive.
	 */
	@Override
	public void onMessageReceived(final RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		super.onMessageReceived(remoteMessage);

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("BeameSessionPrefs", MODE_PRIVATE);
		// Here a missing name reads as "Nothing", unlike the "NOT FOUND!" default used elsewhere
		// in this class.
		String session_username = prefs.getString("session_username", "Nothing");

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();

			if(data.containsKey("action_key") && data.get("action_key").equals(PushNotificationUtil.CONFIRM_REGISTRATION))
			{
				PushNotificationUtil.confirmRegistration(data.get("extra"), session_username);
			}
			else
				if(data.containsKey("action_key") && data.get("action_key").equals("DEVICEFAILURE")) {
					handleDeviceFailure(data);
			}
			else {

				handlePushMessage(data);

				Log.i(TAG, "Received: " + data.toString());
			}

		}
	}

}
