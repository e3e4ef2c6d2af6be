/*
 * Robolectric tests that build real activities, drive them with clicks, touch taps and dialog
 * buttons, and check the intents started, the dialogs shown and the session preferences. tap sends
 * a down and up pair for buttons driven by an OnTouchListener, idle runs queued main-looper work
 * so dialogs and starts become visible, and pressCallOnRow opens and confirms the call dialog and
 * then reads the permission request. Dialog checks use the latest shown dialog, so each one must
 * come right after the action that opened it.
 */
package com.garnolia.beame;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screens that need no server reply: contact us and the call flow, buy, web pages, logout
 * closing every open screen, the login screen's three_icons bar, and the report
 * stolen and settings buttons of the quote and value-added screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

    /**
     * The Robolectric application, used for session preferences and permission grants.
     */
    private Application app;

    @Before
    public void setUp() {
        // Fetched before each test, because Robolectric gives every test a new application.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void contactUsListsContactsAndOpensCallDialogAndMailChooser() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ListView list = contact.findViewById(R.id.CLListView);

        // Nine rows in all. Row 0 is the stolen-vehicle phone line and row 2 an e-mail row, and
        // the clicks below depend on that order.
        assertEquals(9, list.getAdapter().getCount());
        // The row view is the text view filled from ContactItem.toString, so its text is the name,
        // a newline and the number.
        TextView firstRow = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Report Stolen Vehicle\n0800 555 0101", firstRow.getText().toString());

        shadowOf(list).performItemClick(0);
        // Runs queued work so the call dialog exists before it is read.
        idle();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(call.isShowing());
        assertEquals("Phone \"0800 555 0101\"", shadowOf(call).getMessage().toString());

        // Clicking the e-mail row starts a chooser instead of showing a dialog.
        shadowOf(list).performItemClick(2);
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"customercare@beame-site.example"},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void callAsksForPermissionShowsDeniedDialogAndDialsNormalisedNumberAfterGrant() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ListView list = contact.findViewById(R.id.CLListView);

        // Refused: the skinned "CALL Permission" dialog, and nothing is dialled.
        int code = pressCallOnRow(contact, list, 0);
        // The denial is passed straight to the callback with the request code the activity asked
        // with, as the system would do after a refusal.
        contact.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        // The denied dialog uses the skinned layout, so its title is read from its alertTitle view
        // rather than through AlertDialog.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("CALL Permission", title.getText().toString());
        // No ACTION_CALL intent was started after the refusal.
        assertNull(dialled(contact));

        // Granted, on a screen with no request left open (the host answered the first one
        // directly): the pending call is dialled with the number normalised.
        contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        list = contact.findViewById(R.id.CLListView);
        code = pressCallOnRow(contact, list, 0);
        // grantPermissions makes permission checks report granted, to match the result passed
        // next.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent dial = dialled(contact);
        // The dialled number is normalised: spaces are dropped and the leading 0 is replaced by
        // +27.
        assertEquals("+278005550101", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void buyOpensQuoteScreenBuyOnlinePageAndSalesCallDialog() {
        BuyBeameActivity buy = Robolectric.buildActivity(BuyBeameActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(buy);

        // These buttons act through an OnTouchListener, so tap sends touch events instead of
        // calling performClick.
        tap(buy.findViewById(R.id.continueToRequestQuoteButtonTextButton));
        assertEquals(RequestAquoteActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        tap(buy.findViewById(R.id.continueToWwwButtonTextButton));
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page URL comes from the eCommerceBuyaBeame string resource, not a literal.
        assertEquals(buy.getString(R.string.eCommerceBuyaBeame), web.getStringExtra("urlToLoad"));

        tap(buy.findViewById(R.id.callUsBeameOnlineButtonTextButton));
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(call.isShowing());
        // The sales dialog shows a label instead of a number.
        assertEquals("Phone \"Contact Sales\"", shadowOf(call).getMessage().toString());
    }

    @Test
    public void webViewShowsTitleAndLoadsUrl() {
        Intent intent = new Intent(app, WebViewActivity.class)
                .putExtra("title", "Buy online")
                .putExtra("urlToLoad", "https://shop.beame-site.example/buy-a-beame");
        // setup runs create, start and resume, so onCreate has already read both extras.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        assertEquals("Buy online", ((TextView) web.findViewById(R.id.web_title)).getText().toString());
        WebView view = web.findViewById(R.id.web_view);
        // The shadow records the URL passed to loadUrl; no page is actually fetched.
        assertEquals("https://shop.beame-site.example/buy-a-beame", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void logoutConfirmClearsSessionAndClosesEveryOpenScreen() {
        // Runs the same check for both screens; each run starts by writing a new guest session.
        assertLogoutClosesOpenScreens(RequestAquoteActivity.class);
        assertLogoutClosesOpenScreens(ValueAddedOptionsActivity.class);
    }

    @Test
    public void loginThreeIconsBarOpensGuestMainContactAndBuyOnline() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(login);

        // The guest button writes a fixed session token and the guest flag before it opens the
        // main screen.
        login.findViewById(R.id.guest_exp_button).performClick();
        SharedPreferences session = app.getSharedPreferences("BeameSessionPrefs", 0);
        assertEquals("999999", session.getString("session_token", null));
        assertTrue(session.getBoolean("session_guestMode", false));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The three_icons bar's contact and buy buttons respond to performClick, unlike the
        // buttons tested with tap.
        login.findViewById(R.id.contact_beame).performClick();
        assertEquals(ContactUsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        login.findViewById(R.id.buy_beame).performClick();
        Intent web = shadow.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(login.getString(R.string.eCommerceBuyaBeame), web.getStringExtra("urlToLoad"));
    }

    @Test
    public void quoteAndValueAddedScreensReportStolenByCallAndOpenSettings() {
        // Both screens get the same checks, and the class name is the assertion message so a
        // failure names the screen.
        for (Class<? extends Activity> screenClass : java.util.List.of(
                RequestAquoteActivity.class, ValueAddedOptionsActivity.class)) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();

            tap(screen.findViewById(R.id.reportStolenButtonTextButton));
            AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(screenClass.getSimpleName(), call.isShowing());
            assertEquals("Phone \"Report Stolen Vehicle\"", shadowOf(call).getMessage().toString());

            tap(screen.findViewById(R.id.settingsButtonTextButton));
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** Opens MainActivity (guest session) and ContactUsActivity, then confirms logout on the screen. */
    private void assertLogoutClosesOpenScreens(Class<? extends Activity> screenClass) {
        // commit writes synchronously, so the screens built next see a guest session.
        app.getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE).edit()
                .putString("session_token", "999999").putBoolean("session_guestMode", true).commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        // Both screens are open before logout, so a later finishing state can only come from the
        // logout.
        assertTrue(!main.isFinishing() && !contact.isFinishing());

        tap(screen.findViewById(R.id.logoutButtonTextButton));
        // Confirms the logout dialog through its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the confirmation queued before the checks read its effects.
        idle();

        String name = screenClass.getSimpleName();
        // Logout leaves the session preferences completely empty, not just the token removed.
        assertTrue(name, app.getSharedPreferences("BeameSessionPrefs", 0).getAll().isEmpty());
        assertTrue(name, screen.isFinishing());
        // Screens other than the one pressed must finish too, so logout reaches every open
        // activity.
        assertTrue(name, main.isFinishing());
        assertTrue(name, contact.isFinishing());
    }

    /** Taps a phone row, presses Call, and returns the CALL_PHONE request code it asked with. */
    private int pressCallOnRow(Activity activity, ListView list, int row) {
        shadowOf(list).performItemClick(row);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Robolectric records each requestPermissions call, and the latest one is read here.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Returned so the test can answer with the same code the activity will match on.
        return request.requestCode;
    }

    /** The ACTION_CALL intent among the activities started since the last look, or null. */
    private static Intent dialled(Activity activity) {
        // Each getNextStartedActivity call removes that intent from the queue, so the non-call
        // intents skipped here are used up.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(i.getAction())) return i;
        }
        return null;
    }

    /** A finger press and release on a view whose action is an OnTouchListener. */
    private static void tap(View view) {
        // Both events share the down time t, which makes them one gesture; the up is timed 50 ms
        // later at the same point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs queued work so a dialog or activity start made by the listener is visible to the
        // caller.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
