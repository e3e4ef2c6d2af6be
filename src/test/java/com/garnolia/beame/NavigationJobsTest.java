/*
 * Tests screens whose buttons mostly open other screens. Each test builds an activity with open,
 * presses a control with click (performClick) or touch (down and up events for views driven by an
 * OnTouchListener), and then takes the started intent from the shadow activity with next. next
 * also checks that the intent resolves to an activity in the manifest. assertPage follows a web
 * button's intent into WebViewActivity and checks its URL extra and title. Session state goes
 * through the BeameSessionPrefs shared preferences the app reads at create time. After every step
 * idle advances the main looper, so posted work and frames run.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.garnolia.beame.views.BeameInfoActivity;
import com.garnolia.beame.views.BeameProtectActivity;
import com.garnolia.beame.views.DidYouKnowActivity;
import com.garnolia.beame.views.MoreExcitingStuffActivity;
import com.garnolia.beame.views.SocialMediaActivity;
import com.garnolia.beame.views.YourDeviceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start screen, main menu, info, protect, exciting stuff, your device, social media and the
 * four_icons bar: screens that open other screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest {

    /**
     * The toast a guest gets from customer-only buttons.
     */
    private static final String CUSTOMERS_ONLY = "This feature is only available to Beame customers";

    @Test
    public void startScreenWithoutSessionOffersLoginGuestValueAddedAndBuy() {
        // The start screen runs endless animations; with frames paused they advance only as the
        // clock does, which lets the looper idle.
        ShadowChoreographer.setPaused(true);
        NavigationPage page = open(NavigationPage.class);
        // Every button's art must be present and visible before it is pressed.
        assertArt(page, R.id.loginButtonText, R.id.orange_ClientExperience_bubbleText,
                R.id.valueaddedoptionsNavigationButton, R.id.first_orange_bubble);
        assertEquals(View.VISIBLE, page.findViewById(R.id.orange_ClientExperience_bubbleText).getVisibility());

        touch(page.findViewById(R.id.loginButton));
        // Without a session the login button opens the login screen, and that screen must open
        // from the intent.
        open(next(page, LoginActivity.class));

        touch(page.findViewById(R.id.valueaddedoptionsNavigationButton));
        assertPage(next(page, WebViewActivity.class), R.string.ValueAddedServicesWebSite, "Value Added Services");

        // The first bubble responds to a click, not to touch events, so performClick is enough.
        page.findViewById(R.id.first_orange_bubble).performClick();
        open(next(page, BuyBeameActivity.class));

        // The guest entry stores guest mode and the guest token "999999" before it opens the main
        // menu.
        touch(page.findViewById(R.id.orange_ClientExperience_bubbleText));
        SharedPreferences session = prefs();
        assertTrue(session.getBoolean("session_guestMode", false));
        assertEquals("999999", session.getString("session_token", null));
        Activity main = open(next(page, MainActivity.class));
        // The menu must not finish for a guest, so the token check does not close it.
        assertFalse("a guest stays on the main menu", main.isFinishing());
    }

    @Test
    public void startScreenWithStoredSessionEntersMainMenuAndHidesGuestEntry() throws Exception {
        ShadowChoreographer.setPaused(true);
        userSession();
        // Guest mode is set on purpose so the test can show that entering with a stored session
        // clears it.
        prefs().edit().putBoolean("session_guestMode", true).commit();
        NavigationPage page = open(NavigationPage.class);
        assertEquals(View.GONE, page.findViewById(R.id.orange_ClientExperience_bubbleText).getVisibility());
        ImageView loginText = page.findViewById(R.id.loginButtonText);
        // getCreatedFromResId names the drawable resource, which tells the Enter art apart from
        // the Login art.
        assertEquals("the button reads Enter", R.drawable.enter_text, shadowOf(loginText.getDrawable()).getCreatedFromResId());

        touch(page.findViewById(R.id.loginButton));
        Activity main = open(next(page, MainActivity.class));
        assertFalse(prefs().getBoolean("session_guestMode", true));
        assertFalse(main.isFinishing());
    }

    @Test
    public void mainMenuButtonsSettingsAndThreeIconsBarForUser() throws Exception {
        userSession();
        MainActivity main = open(MainActivity.class);
        assertArt(main, R.id.info_button, R.id.device_button, R.id.protect_button, R.id.exciting_button,
                R.id.settings_button, R.id.guest_exp_button, R.id.contact_beame, R.id.buy_beame);

        // Parallel arrays: buttons[i] must open screens[i], and each opened screen is built to
        // prove it starts.
        int[] buttons = {R.id.info_button, R.id.device_button, R.id.protect_button, R.id.exciting_button, R.id.settings_button};
        Class<?>[] screens = {BeameInfoActivity.class, YourDeviceActivity.class, BeameProtectActivity.class,
                MoreExcitingStuffActivity.class, SettingsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            open(click(main, buttons[i], screens[i]));
        }

        assertEquals("Report Stolen Vehicle", ((TextView) main.findViewById(R.id.guest_text)).getText().toString());
        main.findViewById(R.id.guest_exp_button).performClick();
        // The dialog is shown from posted work, so the looper must run before it is read.
        idle();
        AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("report stolen opens the call dialog", call);
        assertTrue(call.isShowing());
        // Only checks the dialog's message text.
        assertEquals("Phone \"Report Stolen Vehicle\"", shadowOf(call).getMessage().toString());

        click(main, R.id.contact_beame, ContactUsActivity.class);
        assertPage(click(main, R.id.buy_beame, WebViewActivity.class), R.string.eCommerceBuyaBeame, "Buy online");
    }

    @Test
    public void mainMenuGuestGetsToastsForSettingsAndReportStolen() {
        // A guest session: the guest token plus the guest-mode flag.
        prefs().edit().putString("session_token", "999999").putBoolean("session_guestMode", true).commit();
        MainActivity main = open(MainActivity.class);

        // A null expected class means the click must start nothing; here a toast shows instead.
        assertNull(click(main, R.id.settings_button, null));
        assertEquals("Shows Settings", ShadowToast.getTextOfLatestToast());

        assertNull(click(main, R.id.guest_exp_button, null));
        assertEquals("Contact recovery department", ShadowToast.getTextOfLatestToast());
        // For a guest the report button shows a toast and never opens the call dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void infoScreenOpensPagesDidYouKnowAndSocialMedia() {
        BeameInfoActivity info = open(BeameInfoActivity.class);
        assertArt(info, R.id.prod_button, R.id.dyk_button, R.id.faqs_button, R.id.sm_button);
        assertPage(click(info, R.id.prod_button, WebViewActivity.class), R.string.prod_feat_url, "Product Features");
        assertPage(click(info, R.id.faqs_button, WebViewActivity.class), R.string.faqs_url, "FAQs");
        click(info, R.id.dyk_button, DidYouKnowActivity.class);
        open(click(info, R.id.sm_button, SocialMediaActivity.class));
    }

    @Test
    public void protectScreenAssistPagesForAllBuyAndClaimForCustomersOnly() throws Exception {
        userSession();
        BeameProtectActivity protect = open(BeameProtectActivity.class);
        assertArt(protect, R.id.acc_button, R.id.fine_button, R.id.lic_button, R.id.pothole_button, R.id.bail_button);
        assertPage(click(protect, R.id.acc_button, WebViewActivity.class), R.string.accident_assist_url, "Accident Assist");
        assertPage(click(protect, R.id.fine_button, WebViewActivity.class), R.string.fines_assist_url, "Fines Assist");
        assertPage(click(protect, R.id.lic_button, WebViewActivity.class), R.string.license_assist_url, "License Assist");
        assertPage(click(protect, R.id.pothole_button, WebViewActivity.class), R.string.pothole_assist_url, "Pothole Assist");
        assertPage(click(protect, R.id.bail_button, WebViewActivity.class), R.string.bail_assist_url, "Bail Assist");
        assertPage(click(protect, R.id.buyButton, WebViewActivity.class), R.string.new_cust_url, "BUY BEAME PROTECT");
        assertPage(click(protect, R.id.registerClaimButton, WebViewActivity.class), R.string.existing_cust_url, "REGISTER CLAIM");

        // The flag is read when a screen is created, so a new protect screen is built after the
        // flag changes.
        prefs().edit().putBoolean("session_guestMode", true).commit();
        BeameProtectActivity guest = open(BeameProtectActivity.class);
        assertPage(click(guest, R.id.bail_button, WebViewActivity.class), R.string.bail_assist_url, "Bail Assist");
        for (int customersOnly : new int[] {R.id.buyButton, R.id.registerClaimButton}) {
            // Clears earlier toasts so the latest toast is the one from this press.
            ShadowToast.reset();
            assertNull(click(guest, customersOnly, null));
            assertEquals(CUSTOMERS_ONLY, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void moreExcitingStuffOpensCompetitionsAndPromotions() {
        MoreExcitingStuffActivity more = open(MoreExcitingStuffActivity.class);
        assertArt(more, R.id.comps_button, R.id.prom_button);
        assertPage(click(more, R.id.comps_button, WebViewActivity.class), R.string.CompetitionsWebSite, "Competitons");
        assertPage(click(more, R.id.prom_button, WebViewActivity.class), R.string.promotions_url, "Promotions");
    }

    @Test
    public void yourDeviceOpensUnitStatusAndInsuranceCertificate() throws Exception {
        userSession();
        YourDeviceActivity device = open(YourDeviceActivity.class);
        assertArt(device, R.id.status_button, R.id.insure_button);
        click(device, R.id.status_button, BeameStatusActivity.class);
        click(device, R.id.insure_button, InsuranceCertActivity.class);
    }

    @Test
    public void socialMediaOpensItsFourPages() {
        SocialMediaActivity social = open(SocialMediaActivity.class);
        assertArt(social, R.id.fb_button, R.id.tw_button, R.id.yt_button, R.id.wb_button);
        assertPage(click(social, R.id.fb_button, WebViewActivity.class), R.string.beame_facebook_url, "Facebook");
        assertPage(click(social, R.id.tw_button, WebViewActivity.class), R.string.beame_twitter_url, "Twitter");
        assertPage(click(social, R.id.yt_button, WebViewActivity.class), R.string.beame_youtube_url, "YouTube");
        assertPage(click(social, R.id.wb_button, WebViewActivity.class), R.string.beame_website_url, "Web");
    }

    @Test
    public void fourIconsBarGoesHomeAndMoreSwapsProtectAndExcitingTargets() {
        BeameInfoActivity info = open(BeameInfoActivity.class);
        assertArt(info, R.id.home_button, R.id.protect_button, R.id.exciting_button, R.id.more_button);

        Intent home = click(info, R.id.home_button, MainActivity.class);
        // Home must carry CLEAR_TOP, so the existing menu comes to the front.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Home must start exactly one screen.
        assertNull("Home opens one screen", shadowOf(info).getNextStartedActivity());
        click(info, R.id.protect_button, BeameProtectActivity.class);
        click(info, R.id.exciting_button, MoreExcitingStuffActivity.class);

        // More swaps the labels and targets of the protect and exciting slots; a second press
        // swaps them back.
        info.findViewById(R.id.more_button).performClick();
        assertEquals("Your Device", text(info, R.id.protect_text));
        assertEquals("Contact Beame", text(info, R.id.exciting_text));
        click(info, R.id.protect_button, YourDeviceActivity.class);
        click(info, R.id.exciting_button, ContactUsActivity.class);

        info.findViewById(R.id.more_button).performClick();
        assertEquals("Beame Protect", text(info, R.id.protect_text));
        click(info, R.id.protect_button, BeameProtectActivity.class);
    }

    @Test
    public void iconBarsPostTheirStatsEvenAfterTheScreenCloses() throws Exception {
        // Clears the request log so only this test's stats are checked.
        TestSupport.stub("POST", "reset");
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is queued instead of run, so both screens can be destroyed before any
        // stat is posted.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        try {
            ActivityController<BeameInfoActivity> info = Robolectric.buildActivity(BeameInfoActivity.class).setup();
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            info.get().findViewById(R.id.home_button).performClick();
            login.get().findViewById(R.id.contact_beame).performClick();
            info.pause().stop().destroy();
            login.pause().stop().destroy();
            // An index loop instead of a for-each, because a running task may queue more work; the
            // ArrayList iterator would throw on that change, while the index loop also runs the
            // added tasks.
            for (int i = 0; i < queued.size(); i++) queued.get(i).run();
        } finally {
            // Restores the default executor even when the test fails, so later tests run their
            // tasks normally.
            ShadowPausedAsyncTask.reset();
        }
        // Reads the log for the stats host; each button's post carries its own ua label.
        String stats = TestSupport.stub("GET", "log?host=metrics-gateway.example");
        assertTrue(stats.contains("ua=Navigation - Home Button"));
        assertTrue(stats.contains("ua=Navigation - Contact Beame Button"));
    }

    @Test
    public void fourIconsBarOnProtectScreenOffersYourDeviceAndToggledExcitingButton() {
        BeameProtectActivity protect = open(BeameProtectActivity.class);
        // On the protect screen the protect slot already reads Your Device, because that screen is
        // the one it would otherwise open.
        assertEquals("Your Device", text(protect, R.id.protect_text));
        click(protect, R.id.protect_button, YourDeviceActivity.class);
        click(protect, R.id.exciting_button, MoreExcitingStuffActivity.class);

        protect.findViewById(R.id.more_button).performClick();
        assertEquals("Contact Beame", text(protect, R.id.exciting_text));
        // More changes only the exciting slot here; the protect slot keeps Your Device.
        assertEquals("Your Device", text(protect, R.id.protect_text));
        click(protect, R.id.exciting_button, ContactUsActivity.class);
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The same preferences file the app reads its session from.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
    }

    /** jsmith's session, with the session token the stand-in knows. */
    private static void userSession() throws Exception {
        // Takes a token the server accepts for the user and stores it as a non-guest session with
        // automatic login.
        String token = new JSONObject(TestSupport.stub("GET", "token?user=jsmith")).getString("token");
        prefs().edit().putString("session_token", token).putString("session_username", "jsmith")
                .putBoolean("session_login_automatically", true).putBoolean("session_guestMode", false).commit();
    }

    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs what create and resume posted, so views and dialogs are in place before the test
        // reads them.
        idle();
        return activity;
    }

    /** Opens the screen an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so callers need no throws clause; a missing class fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Clicks a view and returns the screen it started, checked to be the expected one (null: none)
     * and declared in the manifest.
     */
    private static Intent click(Activity activity, int viewId, Class<?> expected) {
        View view = activity.findViewById(viewId);
        assertNotNull(view);
        // Drains starts left by earlier steps, so the check below sees only this click's start.
        while (shadowOf(activity).getNextStartedActivity() != null) { /* drop earlier starts */ }
        view.performClick();
        idle();
        if (expected == null) {
            assertNull(shadowOf(activity).getNextStartedActivity());
            return null;
        }
        return next(activity, expected);
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertNotNull("not in the manifest: " + expected.getName(),
                activity.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    /** Checks the page a web button asks for and that WebViewActivity shows its title. */
    private static void assertPage(Intent intent, int urlId, String title) {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Web buttons pass the page in the urlToLoad extra and the heading in title; both must
        // match.
        assertEquals(context.getString(urlId), intent.getStringExtra("urlToLoad"));
        assertEquals(title, intent.getStringExtra("title"));
        // Builds WebViewActivity from the intent and checks that its web_title shows the same
        // title.
        assertEquals(title, text(open(intent), R.id.web_title));
    }

    private static void assertArt(Activity activity, int... imageIds) {
        for (int id : imageIds) {
            ImageView image = activity.findViewById(id);
            // The resource entry name serves as the failure message, so a failing check names the
            // view.
            assertNotNull(activity.getResources().getResourceEntryName(id), image);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertNotNull("no art: " + activity.getResources().getResourceEntryName(id), image.getDrawable());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger press and release on the view, as its OnTouchListener gets them. */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        // The release comes 50 ms after the press, as a short tap would.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // Both events go back to the pool once dispatched.
        down.recycle();
        up.recycle();
        // Runs what the listener posted, such as an activity start or a dialog.
        idle();
    }

    /** Runs the main looper a little past now, so a frame lifts any traversal barrier. */
    private static void idle() {
        // 100 ms past now is enough for a frame, which lets a pending traversal barrier lift and
        // the posted messages behind it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
