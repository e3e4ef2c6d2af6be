package com.garnolia.beame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Switch;

import org.robolectric.RuntimeEnvironment;

import com.garnolia.framework.Framework;
import com.garnolia.framework.util.PushNotificationUtil;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import static com.garnolia.beame.TestSupport.stub;
import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (push and auto-login switches) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The Robolectric application that every helper uses for system services and for reading which
     * activities were started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file and keys that the settings screen writes; tests write it directly to
     * fake a logged-in state and read it back to see what the app stored.
     */
    private final SharedPreferences session = app.getSharedPreferences("BeameSessionPrefs", 0);

    @Before
    public void resetStandIn() throws Exception {
        stub("POST", "reset");
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void pushSwitchOnRegistersTheTokenForTheUserAndLaterStatsCarryIt() throws Exception {
        // A stored session is needed because the registration is sent for the logged-in user name.
        logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        ((Switch) settings.findViewById(R.id.cbPnsStatusUI)).performClick();

        // Registration runs in the background, so the id stays empty until it finishes; polling
        // avoids reading it too early.
        assertTrue(waitFor(() -> !PushNotificationUtil.getRegistrationId().isEmpty()));
        String token = PushNotificationUtil.getRegistrationId();
        assertTrue(waitFor(() -> "jsmith".equals(userOfDevice(token))));
        assertTrue(session.getBoolean("session_registeredForPns", false));

        Switch autoLogin = settings.findViewById(R.id.cbRememberMe);
        autoLogin.performClick();
        // Checked without waiting, so the preference must be written during the click itself.
        assertTrue(session.getBoolean("session_login_automatically", false));
        // Turning auto-login on must later post a stats call whose body carries the push token
        // after "sn="; statsBodies gathers every logged body for the metrics host.
        assertTrue(waitFor(() -> statsBodies().contains("ua=Button - Autologin ON&sn=" + token)));
    }

    @Test
    public void storedRegistrationIsReappliedAndSwitchOffUnregistersTheDevice() throws Exception {
        logIn();
        // Fakes an earlier registration, so the screen must start with the push switch on and
        // register the device again.
        session.edit().putBoolean("session_registeredForPns", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Switch push = settings.findViewById(R.id.cbPnsStatusUI);
        assertTrue(push.isChecked());
        assertTrue(waitFor(() -> "jsmith".equals(userOfDevice(PushNotificationUtil.getRegistrationId()))));
        // Registered more than five days ago: the device is still unregistered by its stored id.
        Framework.getAppPreferences().edit().putLong(PushNotificationUtil.PROPERTY_REG_DATE,
                System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit();

        // This click turns push off.
        push.performClick();

        // The default is true, so the assertion fails unless the key was actually stored as false,
        // not merely left absent.
        assertFalse(session.getBoolean("session_registeredForPns", true));
        assertTrue(waitFor(() -> devices().length() == 0));
    }

    // ---------------------------------------------------------------- push messages

    @Test
    public void confirmRegistrationMessageSendsThePinForTheRegisteredDevice() throws Exception {
        logIn();
        // Registers directly for jsmith, without going through the settings screen.
        PushNotificationUtil.registerDevice("jsmith");
        assertTrue(waitFor(() -> devices().length() == 1));

        // The extra field carries the pin that the service must send back for this device.
        deliver("action_key", "CONFIRM_REGISTRATION", "extra", "4821");

        String token = PushNotificationUtil.getRegistrationId();
        // Only the device whose comms id matches the current token must receive confirmationKey
        // 4821.
        assertTrue(waitFor(() -> "4821".equals(deviceField(token, "confirmationKey"))));
    }

    @Test
    public void deviceFailureNotifiesAndItsDialogOpensStatusOrLogin() throws Exception {
        // The app is in front, so a failure message also raises a dialog that can be clicked.
        bringAppToFront();
        // JSON extra: hdr becomes the dialog title in front and the notification title when
        // hidden; regno feeds the status intent.
        String extra = "{\"hdr\":\"Device failure\",\"msg\":\"Unit offline\",\"regno\":\"CA 123-456\",\"pnsname\":\"jsmith\"}";

        deliver("action_key", "DEVICEFAILURE", "extra", extra, "title", "Beame alert", "message", "Battery disconnected");
        // Even with the app in front a notification is posted, titled by the message's title
        // field, not by hdr.
        Notification shown = notificationManager().getAllNotifications().get(0);
        assertEquals("Beame alert", shown.extras.getString(Notification.EXTRA_TITLE));
        // No session is stored yet, so View leads to LoginActivity, which is flagged to open the
        // status screen after login.
        Intent noSession = clickViewOnLatestDialog("Device failure");
        assertEquals(LoginActivity.class.getName(), noSession.getComponent().getClassName());
        assertTrue(noSession.getBooleanExtra("show_beame_status", false));

        // With a session stored, the same message's View goes straight to BeameStatusActivity.
        logIn();
        deliver("action_key", "DEVICEFAILURE", "extra", extra, "title", "Beame alert", "message", "Battery disconnected");
        Intent loggedIn = clickViewOnLatestDialog("Device failure");
        assertEquals(BeameStatusActivity.class.getName(), loggedIn.getComponent().getClassName());
        // The extra joins the message text with regno: "Battery disconnected" plus " for vehicle
        // registration: " plus "CA 123-456".
        assertEquals("Battery disconnected for vehicle registration: CA 123-456",
                loggedIn.getStringExtra("registration_number"));
    }

    @Test
    public void deviceFailureWithTheAppClosedShowsTheStatusNotification() throws Exception {
        // Makes the app count as not visible, so the service must notify instead of showing a
        // dialog.
        Framework.markHidden();
        String extra = "{\"hdr\":\"Device failure\",\"msg\":\"Unit offline\",\"regno\":\"CA 123-456\",\"pnsname\":\"jsmith\"}";

        deliver("action_key", "DEVICEFAILURE", "extra", extra, "title", "Beame alert", "message", "Battery disconnected");

        Notification shown = notificationManager().getAllNotifications().get(0);
        // Hidden, the notification takes its title from hdr ("Device failure"), not from the title
        // field.
        assertEquals("Device failure", shown.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent behind the notification's tap shows the screen it opens: login, flagged
        // to continue to status.
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("show_beame_status", false));
    }

    @Test
    public void messageWithoutActionKeyNotifiesBehindAndOpensStatusInFront() throws Exception {
        Framework.markHidden();
        // No action_key: behind, this becomes a plain notification whose text is the message.
        deliver("alert", "1", "title", "Beame", "message", "Unit moved");
        Notification shown = notificationManager().getAllNotifications().get(0);
        assertEquals("Unit moved", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BeameStatusActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        bringAppToFront();
        // In front and without alert, the service opens BeameStatusActivity at once and passes the
        // message text on.
        deliver("title", "Beame", "message", "Unit moved");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BeameStatusActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Unit moved", opened.getStringExtra("message"));
    }

    @Test
    public void generalMessageInFrontShowsTheInfoDialogTitledByHdr() throws Exception {
        bringAppToFront();

        deliver("action_key", "GENERALMESSAGE", "message", "Office closed on Friday", "extra", "{\"hdr\":\"Notice\"}");

        // The dialog may be posted after deliver's idle, so the test polls for it.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title comes from hdr in the JSON extra, and the body comes from the message field.
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Office closed on Friday", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void generalMessageInBackgroundNotifiesAndMainActivityShowsIt() throws Exception {
        logIn();
        // Auto-login is on, so MainActivity can open from the notification without the login form.
        session.edit().putBoolean("session_login_automatically", true).commit();
        Framework.markHidden();

        deliver("action_key", "GENERALMESSAGE", "alert", "1", "title", "Beame", "message", "Office closed on Friday",
                "extra", "{\"hdr\":\"Notice\"}");

        Notification shown = notificationManager().getAllNotifications().get(0);
        assertEquals("Office closed on Friday", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        // Behind, no dialog is shown yet; it appears only once the tapped notification opens
        // MainActivity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Launching MainActivity with the notification's own intent must bring up the dialog, so
        // that intent has to carry hdr and the message.
        Robolectric.buildActivity(MainActivity.class, opens).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("MainActivity shows no general message", dialog);
        assertEquals("Notice", shadowOf(dialog).getTitle().toString());
        assertEquals("Office closed on Friday", shadowOf(dialog).getMessage().toString());
    }

    // ---------------------------------------------------------------- helpers

    private void logIn() throws Exception {
        String sessionToken = new JSONObject(stub("GET", "token?user=jsmith")).getString("token");
        session.edit().putString("session_username", "jsmith").putString("session_token", sessionToken)
                .putBoolean("session_guestMode", false).commit();
    }

    /** The host's part: a resumed screen of the app (it marks the app visible) heads the running task. */
    private void bringAppToFront() {
        // about:blank keeps the WebViewActivity from loading a real page.
        Intent page = new Intent(app, WebViewActivity.class).putExtra("urlToLoad", "about:blank");
        Activity front = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The shadow ActivityManager then reports one running task with the app's activity on top;
        // the assertion confirms the app counts as visible before a test relies on it.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(front, WebViewActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertTrue(Framework.isApplicationVisible());
    }

    /** Delivers a push message as the host does: key/value pairs of its data payload. */
    private void deliver(String... keyValues) {
        Bundle bundle = new Bundle();
        // Every delivered bundle carries the same sender in from, next to the test's own keys.
        bundle.putString("from", "push-gateway.example");
        // Pairs are read two at a time: ("title","Beame","message","Unit moved") gives two keys,
        // and an odd count throws ArrayIndexOutOfBoundsException at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        // A fresh service is built and created for every delivery, so no state carries over
        // between messages.
        BeameFirebaseMessagingService service =
                Robolectric.buildService(BeameFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs whatever onMessageReceived posted to the main thread, so dialogs, notifications and
        // started activities exist on return.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the title first so a click never hits the wrong dialog, presses View (the positive
     * button), idles, and returns the next started intent, or null if none.
     */
    private Intent clickViewOnLatestDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private org.robolectric.shadows.ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Checked exceptions become AssertionError so the method can be called inside waitFor lambdas,
     * whose BooleanSupplier cannot throw them.
     */
    private JSONArray devices() {
        try {
            return new JSONArray(stub("GET", "devices"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Linear scan by commsId, where the first match wins; returns null both when no device matches
     * and when the field holds JSON null.
     */
    private String deviceField(String commsId, String field) {
        JSONArray all = devices();
        for (int i = 0; i < all.length(); i++) {
            JSONObject device = all.optJSONObject(i);
            if (device.optString("commsId").equals(commsId)) return device.isNull(field) ? null : device.optString(field);
        }
        return null;
    }

    private String userOfDevice(String commsId) {
        return commsId.isEmpty() ? null : deviceField(commsId, "userName");
    }

    /**
     * The log holds one JSON record per line; blank lines are skipped, and each body ends in a
     * newline so contains() can search every call at once.
     */
    private String statsBodies() {
        try {
            StringBuilder bodies = new StringBuilder();
            for (String line : stub("GET", "log?host=metrics-gateway.example").split("\n")) {
                if (!line.isBlank()) bodies.append(new JSONObject(line).optString("body")).append('\n');
            }
            return bodies.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
