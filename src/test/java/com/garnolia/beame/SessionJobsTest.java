package com.garnolia.beame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import com.garnolia.beame.api.ApiConfig;
import com.garnolia.framework.Framework;
import com.garnolia.framework.services.ServiceLauncher;
import com.garnolia.framework.util.SessionUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import app.webservice.ServiceStatusMonitor;

import static com.garnolia.beame.TestSupport.settle;
import static com.garnolia.beame.TestSupport.stub;
import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, auto-login, ask for login details, token refresh. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
    }

    /** A JWT minted by the stand-in for jsmith ("jwt"), with his session token ("token"). */
    private static JSONObject mint(String use, long ttlSeconds) throws Exception {
        // ttl is in seconds: 3600 gives an hour of validity, while -3600 gives a token that
        // expired an hour ago; use picks access or refresh.
        return new JSONObject(stub("GET", "token?user=jsmith&use=" + use + "&ttl=" + ttlSeconds));
    }

    private static LoginActivity typeAndLogin(Intent intent, String user, String password) {
        // setup runs the activity up to resumed before the fields are filled and login is pressed;
        // the reply comes back in the background.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        ((Button) login.findViewById(R.id.login)).performClick();
        return login;
    }

    private static String startedClass(android.app.Activity activity) {
        // Takes the next started intent off the queue, so a second call sees the launch after it;
        // null if nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void goodCredentialsStoreSessionAndTokensAndOpenMain() throws Exception {
        LoginActivity login = typeAndLogin(new Intent(), "jsmith", "Secret123");

        // The login finishes only after the server reply is handled, so this wait marks the end of
        // the background call.
        assertTrue(waitFor(login::isFinishing));
        assertEquals(MainActivity.class.getName(), startedClass(login));
        SharedPreferences prefs = session();
        // Only shows that a real token was stored, not its value.
        assertTrue(prefs.getString("session_token", "").length() > 15);
        assertEquals("jsmith", prefs.getString("session_username", ""));
        assertEquals("100231", prefs.getString("session_matrixclientid", ""));
        assertTrue(prefs.getBoolean("session_login_automatically", false));
        // A successful login also turns on auto-login and the push registration flag.
        assertTrue(prefs.getBoolean("session_registeredForPns", false));
        assertFalse(SessionUtil.isAccessTokenExpired());
        assertFalse(SessionUtil.isRefreshTokenExpired());
    }

    @Test
    public void wrongPasswordShowsErrorOnPasswordAndStays() throws Exception {
        LoginActivity login = typeAndLogin(new Intent(), "jsmith", "wrong-password");
        EditText password = login.findViewById(R.id.password);

        // The error appears only after the async reply, so the test polls for it.
        assertTrue(waitFor(() -> password.getError() != null));
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login leaves no access token, read here as the empty string.
        assertEquals("", SessionUtil.getAccessToken());
    }

    @Test
    public void loginStartedForUnitStatusOpensBeameStatus() throws Exception {
        // These extras ask LoginActivity to continue to the status screen after a login instead of
        // going to MainActivity.
        Intent intent = new Intent().putExtra("show_beame_status", true).putExtra("registration_number", "CA 123-456");
        LoginActivity login = typeAndLogin(intent, "jsmith", "Secret123");

        assertTrue(waitFor(login::isFinishing));
        assertEquals(BeameStatusActivity.class.getName(), startedClass(login));
    }

    @Test
    public void storedSessionSkipsFormUnlessRefreshTokenExpired() throws Exception {
        JSONObject live = mint("refresh", 3600);
        session().edit().putString("session_token", live.getString("token"))
                .putBoolean("session_login_automatically", true).commit();
        // A refresh token valid for an hour, together with auto-login and a session token, lets
        // LoginActivity skip the form.
        SessionUtil.saveRefreshToken(live.getString("jwt"));

        LoginActivity skipped = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No waiting here: the decision is made during setup.
        assertTrue(skipped.isFinishing());
        assertEquals(MainActivity.class.getName(), startedClass(skipped));

        // With the refresh token expired, the same stored session must now show the form and start
        // nothing.
        SessionUtil.saveRefreshToken(mint("refresh", -3600).getString("jwt"));
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    private GetLoginDetailsActivity openLoginDetailsFromLogin() throws Exception {
        stub("POST", "reset");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((Button) login.findViewById(R.id.registerButton)).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(GetLoginDetailsActivity.class.getName(), next.getComponent().getClassName());
        GetLoginDetailsActivity details = Robolectric.buildActivity(GetLoginDetailsActivity.class, next).setup().get();
        // Waits until ServiceStatusMonitor reports the service reachable, so the form is filled
        // only after that status is known.
        assertTrue(waitFor(() -> ServiceStatusMonitor.getInstance().getReachable()));
        return details;
    }

    private static void fill(GetLoginDetailsActivity details, String name, String cell, String email, String regNo) {
        ((EditText) details.findViewById(R.id.textInputContactUsBuyABeame1)).setText(name);
        ((EditText) details.findViewById(R.id.textInputContactUsBuyABeame2)).setText(cell);
        ((EditText) details.findViewById(R.id.textInputContactUsBuyABeame3)).setText(email);
        ((EditText) details.findViewById(R.id.textInputContactUsBuyABeame4)).setText(regNo);
        ((Button) details.findViewById(R.id.submit_reg)).performClick();
    }

    @Test
    public void registerButtonAsksForLoginDetailsAndSuccessReturnsToLogin() throws Exception {
        GetLoginDetailsActivity details = openLoginDetailsFromLogin();
        fill(details, "John Smith", "082 123 4567", "j.smith@mail.example", "CA 123-456");

        assertTrue(waitFor(details::isFinishing));
        assertEquals(LoginActivity.class.getName(), startedClass(details));
        // The log entry is JSON whose body is itself a JSON string, so it is parsed twice; trim
        // drops the trailing newline.
        JSONObject sent = new JSONObject(new JSONObject(stub("GET", "log?path=/logindetailsrequest/post").trim()).getString("body"));
        assertEquals("John Smith", sent.getString("contactdetails1"));
        assertEquals("082 123 4567", sent.getString("contactdetails2"));
        assertEquals("j.smith@mail.example", sent.getString("contactdetails3"));
        assertEquals("CA 123-456", sent.getString("contactdetails4"));
    }

    @Test
    public void loginDetailsWithoutCellOrEmailAlertsAndSendsNothing() throws Exception {
        GetLoginDetailsActivity details = openLoginDetailsFromLogin();
        // Cell and e-mail are both blank, which must trigger the alert.
        fill(details, "John Smith", "", "", "CA 123-456");

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have to provide us with you cell# or e-mail address", shadowOf(alert).getMessage().toString());
        settle(500);
        assertEquals("", stub("GET", "log?path=/logindetailsrequest/post"));
        assertFalse(details.isFinishing());
    }

    private static MainActivity mainWithSession(String refreshToken) throws Exception {
        // A session token valid for 600 seconds plus the given refresh token lets MainActivity
        // start as a logged-in screen.
        session().edit().putString("session_token", mint("access", 600).getString("token"))
                .putString("session_username", "jsmith").commit();
        SessionUtil.saveRefreshToken(refreshToken);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void tokenRefreshSavesNewAccessToken() throws Exception {
        // This access token expired a minute ago, so a refresh has a reason to run.
        String stale = mint("access", -60).getString("jwt");
        SessionUtil.saveAccessToken(stale);
        MainActivity main = mainWithSession(mint("refresh", 3600).getString("jwt"));

        ServiceLauncher.start(main, new ApiConfig(), main, "JWT_ACCESS_REFRESH_CALL");

        // Succeeds only once the stored access token is replaced by a different, unexpired one.
        assertTrue(waitFor(() -> !stale.equals(SessionUtil.getAccessToken())));
        assertNotEquals("", SessionUtil.getAccessToken());
        assertFalse(SessionUtil.isAccessTokenExpired());
    }

    @Test
    public void closingTheMainScreenStopsItsRefreshTimer() throws Exception {
        session().edit().putString("session_token", mint("access", 600).getString("token")).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The timer is a private field, so it is read by reflection.
        Field field = MainActivity.class.getDeclaredField("jwtRefreshTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(main.get());

        main.pause().stop().destroy();

        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // this proves destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void refusedRefreshTokenClearsCredentials() throws Exception {
        // An expired refresh token makes the refresh call fail.
        MainActivity main = mainWithSession(mint("refresh", -3600).getString("jwt"));
        SessionUtil.saveToken("a-stored-session-token");
        SessionUtil.saveCredentials("jsmith", "Secret123", true);

        ServiceLauncher.start(main, new ApiConfig(), main, "JWT_ACCESS_REFRESH_CALL");

        SharedPreferences app = Framework.getAppPreferences();
        // The credentials stored just before must be blanked in the app preferences, with both
        // token and username set to the empty string.
        assertTrue(waitFor(() -> app.getString("token", null).isEmpty()));
        assertEquals("", app.getString("username", null));
    }
}
