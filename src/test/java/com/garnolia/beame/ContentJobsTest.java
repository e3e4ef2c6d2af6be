/*
 * Robolectric tests for the fact list, quote request, competitions and value-added options
 * screens. Each test builds the activity, polls with waitFor until background work shows up in the
 * views, and then checks the views, toasts, dialogs and the next started activity. Requests that
 * reached the server are read back as JSON log entries through stub. signIn writes a session into
 * the shared preferences the app reads, and touch sends a down and up pair so that views driven by
 * an OnTouchListener react. Tests that submit a request first wait until ServiceStatusMonitor
 * reports the service reachable.
 */
package com.garnolia.beame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garnolia.beame.views.DidYouKnowActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import app.webservice.ServiceStatusMonitor;

import static com.garnolia.beame.TestSupport.stub;
import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Did you know, request a quote, competitions and value-added options. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

    /**
     * Runs before every test so that log queries see only the current test's requests; the
     * empty-log check in the refusal test depends on this.
     */
    @Before
    public void resetStandIn() throws Exception {
        stub("POST", "reset");
    }

    @Test
    public void didYouKnowListsTheServedFacts() throws Exception {
        signIn("jsmith");
        // setup() takes the activity through create, start and resume, so any loading it starts in
        // those steps is already under way.
        DidYouKnowActivity screen = Robolectric.buildActivity(DidYouKnowActivity.class).setup().get();
        LinearLayout content = screen.findViewById(R.id.content_view);
        List<String> facts = new ArrayList<>();
        // The expected facts come from the JSON file named by the stub.data system property, and
        // each gets the same "* " prefix the screen shows.
        JSONArray served = new JSONObject(Files.readString(Path.of(System.getProperty("stub.data")))).getJSONArray("facts");
        for (int i = 0; i < served.length(); i++) facts.add("* " + served.getString(i));

        // The screen adds two children per fact with the fact's text at the even index, so three
        // facts must give six children before the text can be compared.
        assertTrue(waitFor(() -> content.getChildCount() == 2 * facts.size()));
        List<String> shown = new ArrayList<>();
        // Reads only the even children (0, 2, 4, ...), which are the fact texts.
        for (int i = 0; i < content.getChildCount(); i += 2) shown.add(((TextView) content.getChildAt(i)).getText().toString());
        assertEquals(facts, shown);
    }

    @Test
    public void requestAQuoteSendsTheContactDetailsAndOpensBuy() throws Exception {
        RequestAquoteActivity screen = Robolectric.buildActivity(RequestAquoteActivity.class).setup().get();
        // Waits until the monitor reports the service reachable before pressing submit, so the
        // press is not made while the service is still unknown.
        assertTrue(waitFor(() -> ServiceStatusMonitor.getInstance().getReachable()));
        ((EditText) screen.findViewById(R.id.textInputContactUsBuyABeame)).setText("082 123 4567");
        // Uses touch rather than performClick because the button reacts to the touch events its
        // listener receives.
        touch(screen.findViewById(R.id.requestQuoteRequestButton));

        assertTrue(waitFor(screen::isFinishing));
        assertEquals("Request sent successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(BuyBeameActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The log entry is a JSON object whose "body" is the posted body as a string, so it is
        // parsed a second time to read the field; trim drops surrounding whitespace.
        JSONObject sent = new JSONObject(stub("GET", "log?path=/buyadevicerequest/post").trim());
        assertEquals("082 123 4567", new JSONObject(sent.getString("body")).getString("buyabeamecontactdetails"));
    }

    @Test
    public void requestAQuoteRefusesEmptyOrUnusableContactDetails() throws Exception {
        RequestAquoteActivity screen = Robolectric.buildActivity(RequestAquoteActivity.class).setup().get();
        assertTrue(waitFor(() -> ServiceStatusMonitor.getInstance().getReachable()));
        View submit = screen.findViewById(R.id.requestQuoteRequestButton);

        // First press with the field empty: a "Contact Details" dialog must appear and the log for
        // the post path must stay empty.
        touch(submit);
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals("Contact Details", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", stub("GET", "log?path=/buyadevicerequest/post"));

        // The stand-in answers "false" for text that holds no cell number or e-mail address.
        ((EditText) screen.findViewById(R.id.textInputContactUsBuyABeame)).setText("call me");
        // Second press with text that holds no number or address; the screen must show the check
        // message and stay open so the user can correct it.
        touch(submit);
        assertTrue(waitFor(() -> "Check your contact details".equals(latestDialogMessage())));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void competitionsShowEachOpenCompetitionWithItsImageAndATouchCallsThePhoneOne() throws Exception {
        // With the choreographer paused, frames advance only with the clock, so the screen's
        // layout passes run when the looper is idled.
        ShadowChoreographer.setPaused(true);
        BeameCompetitionsActivity screen = Robolectric.buildActivity(BeameCompetitionsActivity.class).setup().get();
        // rows returns null until the scroll view gets its child, so the check first tests for
        // null. Six rows means three competitions, each with a title row followed by an image row.
        assertTrue(waitFor(() -> rows(screen) != null && rows(screen).getChildCount() == 6));
        ViewGroup rows = rows(screen);
        List<String> titles = new ArrayList<>();
        List<ImageView> images = new ArrayList<>();
        // An even index is a title row whose child 1 is the text; the next odd index is that
        // competition's image row whose child 1 is the image.
        for (int i = 0; i < 6; i += 2) {
            titles.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
            images.add((ImageView) ((ViewGroup) rows.getChildAt(i + 1)).getChildAt(1));
        }
        assertEquals(List.of("Win a weekend away", "Call and win airtime", "Photo of the month"), titles);
        // Images arrive asynchronously. The test waits until all three hold the served 64x64
        // bitmap instead of the 48x48 placeholder.
        assertTrue(waitFor(() -> images.stream().allMatch(image -> isServedImage(image.getDrawable()))));

        // A press that turns into a scroll opens nothing; a tap opens the competition.
        ImageView phone = images.get(1);
        // A DOWN followed by CANCEL is what a view receives when a press turns into a scroll; no
        // activity may start from it.
        phone.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        phone.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // A full DOWN and UP on the second image must start a VIEW intent with a tel: URI.
        touch(phone);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:0800123456", call.getDataString());
    }

    @Test
    public void valueAddedOptionsGreetsWithComingSoonWhoseButtonClosesTheScreen() {
        ValueAddedOptionsActivity screen = Robolectric.buildActivity(ValueAddedOptionsActivity.class).setup().get();
        // The dialog is already showing once setup returns, so no wait is needed.
        AlertDialog comingSoon = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.coming_soon_title), shadowOf(comingSoon).getTitle().toString());
        comingSoon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted to the main looper, which is where the finish happens.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void valueAddedOptionsSendsTheContactDetailsWithTheSessionToken() throws Exception {
        String token = signIn("jsmith");
        ValueAddedOptionsActivity screen = Robolectric.buildActivity(ValueAddedOptionsActivity.class).setup().get();
        // Cancels the dialog rather than pressing its button, because the button closes the
        // screen, as the previous test shows.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        EditText contact = screen.findViewById(R.id.textInputVaueAddedOptions);
        // The field is prefilled from session_email, which signIn stored.
        assertEquals("j.smith@mail.example", contact.getText().toString());
        assertTrue(waitFor(() -> ServiceStatusMonitor.getInstance().getReachable()));
        touch(screen.findViewById(R.id.valueaddedoptionsButton));

        assertTrue(waitFor(screen::isFinishing));
        assertEquals("Request sent successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        JSONObject sent = new JSONObject(stub("GET", "log?path=/valueaddedoptionrequest").trim());
        // The token travels in the query string, as "token=" followed by the token from signIn.
        assertEquals("token=" + token, sent.getString("query"));
        assertEquals("j.smith@mail.example", new JSONObject(sent.getString("body")).getString("valueaddedoptionscontactdetails"));
    }

    /** Stores the session LoginActivity keeps for this user; returns the session token. */
    private static String signIn(String user) throws Exception {
        // Gets a token the server will accept for this user, then stores it under the same keys as
        // the session; commit writes synchronously, so an activity built right after reads it.
        String token = new JSONObject(stub("GET", "token?user=" + user)).getString("token");
        RuntimeEnvironment.getApplication().getSharedPreferences("BeameSessionPrefs", 0).edit()
                .putString("session_token", token).putString("session_username", user)
                .putString("session_email", "j.smith@mail.example").commit();
        return token;
    }

    /** A finger press and release on the view, as its OnTouchListener sees them. */
    private static void touch(View button) {
        // A DOWN then UP at (5, 5), so listeners that act on the release see a whole tap.
        button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN));
        button.dispatchTouchEvent(event(MotionEvent.ACTION_UP));
    }

    private static MotionEvent event(int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        return MotionEvent.obtain(now, now, action, 5, 5, 0);
    }

    private static ViewGroup rows(Activity screen) {
        ScrollView scroll = screen.findViewById(R.id.dynamicscrollview);
        // Returns null while the scroll view is still empty, so waitFor can keep polling until the
        // rows exist.
        return scroll.getChildCount() == 0 ? null : (ViewGroup) scroll.getChildAt(0);
    }

    /** The stand-in serves every competition image as a 64x64 PNG; the placeholder is 48x48. */
    private static boolean isServedImage(Drawable drawable) {
        // The served images are 64x64 and the placeholder is 48x48, so the bitmap size tells them
        // apart.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 64
                && ((BitmapDrawable) drawable).getBitmap().getHeight() == 64;
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown; a dialog without a message yields the string "null",
        // which never matches an expected message.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
