package com.garnolia.beame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.webservice.ApiEndpoints;
import app.webservice.RemoteDataLoader;
import app.webservice.ServiceStatusMonitor;

import static com.garnolia.beame.TestSupport.settle;
import static com.garnolia.beame.TestSupport.stub;
import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unit status and insurance certificate. */
@RunWith(RobolectricTestRunner.class)
public class UnitJobsTest {

    private static final String INSURANCE = "log?path=/insurancesertificaterequest2/post";

    /** Stores a logged-in session as LoginActivity leaves it: jsmith's session token and e-mail. */
    private static void loggedIn() throws Exception {
        // The e-mail is stored with capitals; the certificate screen shows it in lower case.
        String token = new JSONObject(stub("GET", "token?user=jsmith")).getString("token");
        prefs().edit().putString("session_token", token).putString("session_username", "jsmith")
                .putString("session_email", "J.Smith@mail.example").commit();
    }

    private static void guest() {
        prefs().edit().putString("session_token", "999999").putBoolean("session_guestMode", true).commit();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BeameSessionPrefs", Context.MODE_PRIVATE);
    }

    /** The status list's rows once they are shown, as laid out on the screen. */
    private static List<View> statusRows(int expected) throws Exception {
        // Waits until the adapter is set and the expected number of rows is laid out; getChildAt
        // only sees rows already on screen.
        BeameStatusActivity status = Robolectric.buildActivity(BeameStatusActivity.class).setup().get();
        ListView list = status.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getChildCount() == expected));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < expected; i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.unit_detail)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Compares drawables by the resource id they were created from, so the test can match
        // R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unitStatusListsEachUnitWithBatteryAndStatusIcons() throws Exception {
        loggedIn();
        List<View> rows = statusRows(2);

        // Row text is the registration followed by "(Unit #number)".
        assertEquals("CA 123-456 (Unit #40123)", text(rows.get(0)));
        assertEquals(R.drawable.larger_green_batt, icon(rows.get(0), R.id.battery_status));
        assertEquals(R.drawable.thumbs_up, icon(rows.get(0), R.id.unit_status));
        assertEquals("ND 77-889 (Unit #40788)", text(rows.get(1)));
        assertEquals(R.drawable.battery_low, icon(rows.get(1), R.id.battery_status));
        assertEquals(R.drawable.thumbs_down, icon(rows.get(1), R.id.unit_status));
    }

    @Test
    public void guestSeesMaskedRegistrations() throws Exception {
        guest();
        List<View> rows = statusRows(3);

        assertEquals("BEAME1GP (Unit #99001)", text(rows.get(0)));
        assertEquals("BEAME2GP (Unit #99002)", text(rows.get(1)));
        assertEquals("BEAME3GP (Unit #99003)", text(rows.get(2)));
    }

    /** Opens the certificate screen, waits for the units and the service status, ticks the given rows. */
    private static InsuranceCertActivity certificateWithTicked(int units, int... ticked) throws Exception {
        // Reset so certificateRequests counts only this test's posts.
        stub("POST", "reset");
        InsuranceCertActivity cert = Robolectric.buildActivity(InsuranceCertActivity.class).setup().get();
        // checkSelected is static and sized to the unit list, so its length shows the units have
        // loaded.
        assertTrue(waitFor(() -> InsuranceCertActivity.checkSelected.length == units
                && ServiceStatusMonitor.getInstance().getReachable()));
        cert.findViewById(R.id.DropDownListCreate).performClick();
        // The drop-down opens as a popup window; its list holds one checkbox per unit.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.DropDownListDropDownList);
        assertTrue(waitFor(() -> list.getChildCount() == units));
        // Ticks rows by index: certificateWithTicked(2, 0, 1) ticks both units.
        for (int row : ticked) ((CheckBox) list.getChildAt(row)).performClick();
        return cert;
    }

    private static void pressSubmit(InsuranceCertActivity cert) {
        View submit = cert.findViewById(R.id.insurancecertrequestButton);
        // A down and an up event 50 ms apart at (5, 5) make a full press; performClick alone would
        // never reach a touch listener on the button.
        long now = SystemClock.uptimeMillis();
        submit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        submit.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The certificate requests the stand-in has received since the reset. */
    private static List<JSONObject> certificateRequests() {
        try {
            List<JSONObject> sent = new ArrayList<>();
            // Checked exceptions become IllegalStateException so the method can be used inside
            // waitFor lambdas.
            for (String line : stub("GET", INSURANCE).split("\n")) if (!line.isEmpty()) sent.add(new JSONObject(line));
            return sent;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void certificateRequestGoesOutOncePerTickedUnitWithTheEmail() throws Exception {
        loggedIn();
        InsuranceCertActivity cert = certificateWithTicked(2, 0, 1);
        assertEquals("j.smith@mail.example", ((TextView) cert.findViewById(R.id.textInputCert)).getText().toString());
        // Ticking two units sets the summary text to "2 selected".
        assertEquals("2 selected", ((TextView) cert.findViewById(R.id.vehicles_text)).getText().toString());

        pressSubmit(cert);

        // One request goes out per ticked unit, so two ticks give two posts.
        assertTrue(waitFor(() -> certificateRequests().size() == 2));
        List<String> units = new ArrayList<>();
        for (JSONObject request : certificateRequests()) {
            JSONObject body = new JSONObject(request.getString("body"));
            assertEquals("j.smith@mail.example", body.getString("insurancemailadress"));
            assertEquals(200, request.getInt("status"));
            units.add(body.getString("unitnumber"));
        }
        // Sorted because the two requests may arrive in either order.
        units.sort(null);
        assertEquals(Arrays.asList("40123", "40788"), units);
        assertEquals("Request sent successfully", ShadowToast.getTextOfLatestToast());
        // The move to MainActivity can come after the toast, so the test polls for it.
        assertTrue(waitFor(() -> shadowOf(cert).peekNextStartedActivity() != null));
        assertEquals(MainActivity.class.getName(), shadowOf(cert).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void certificateUnitListIsFilledOnTheUiThread() throws Exception {
        loggedIn();
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the test decides which thread runs
        // it.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        InsuranceCertActivity cert;
        try {
            cert = Robolectric.buildActivity(InsuranceCertActivity.class).setup().get();
        } finally {
            // Restored in finally so that other tests get the normal executor back.
            ShadowPausedAsyncTask.reset();
        }

        // The status loads on a worker thread while the UI thread runs nothing.
        Thread worker = new Thread(() -> tasks.forEach(Runnable::run));
        worker.start();
        worker.join();
        // The worker has finished its load, but the list is still empty because the result waits
        // on the main looper.
        assertTrue(cert.tempList.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // Only once the main looper runs does the list fill, with the two units.
        assertEquals(2, cert.tempList.size());
    }

    @Test
    public void refusedStatusFetchGivesNoResultRatherThanAnEarlierReply() throws Exception {
        loggedIn();
        String token = prefs().getString("session_token", "");
        // A valid session token returns jsmith's two statuses.
        assertEquals(2, RemoteDataLoader.fetchJson(ApiEndpoints.buildBeameStatusUrl(token)).getJSONArray("beamestatuses").length());

        assertNull(RemoteDataLoader.fetchJson(ApiEndpoints.buildBeameStatusUrl("unknown-session-token")));
    }

    @Test
    public void invalidEmailShowsDialogAndSendsNothing() throws Exception {
        loggedIn();
        // One unit is ticked, so only the e-mail check can stop the request.
        InsuranceCertActivity cert = certificateWithTicked(2, 1);
        ((TextView) cert.findViewById(R.id.textInputCert)).setText("j.smith-at-mail");

        pressSubmit(cert);

        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid Email", shadowOf(dialog).getTitle().toString());
        // Leaves time for a stray request before the test checks that nothing was sent.
        settle(500);
        assertEquals(0, certificateRequests().size());
    }

    @Test
    public void guestOnlyGetsTheToastAndNothingIsSent() throws Exception {
        guest();
        // A guest has three units; one is ticked.
        InsuranceCertActivity cert = certificateWithTicked(3, 0);

        pressSubmit(cert);

        assertTrue(waitFor(cert::isFinishing));
        assertEquals("Request sent successfully", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cert).getNextStartedActivity());
        settle(500);
        assertEquals(0, certificateRequests().size());
    }
}
