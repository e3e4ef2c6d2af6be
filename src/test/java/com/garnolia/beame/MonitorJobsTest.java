/*
 * Tests the connection banners that follow the service status poll, the usage-stat post that a
 * screen visit sends, and how RemoteDataLoader.fetchText handles a reply whose multibyte character
 * arrives in two reads. The service status is switched through stub posts, and the @After hook
 * sets it back to ok so that later tests find the service reachable. The stat test stores a
 * session user and a push registration id, then looks for the matching body in the request log.
 */
package com.garnolia.beame;

import android.content.Context;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import com.garnolia.framework.Framework;
import com.garnolia.framework.util.PushNotificationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import app.webservice.RemoteDataLoader;

import static com.garnolia.beame.TestSupport.stub;
import static com.garnolia.beame.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Connection banners and the status poll's reader, and usage stats. */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {

    @Before
    public void resetStandIn() throws Exception {
        // Clears the request log so the stats check sees only this test's posts.
        stub("POST", "reset");
    }

    @After
    public void serviceBackUp() throws Exception {
        // Runs even when a test fails, so a test that left the service down or slow cannot break
        // the tests after it.
        stub("POST", "servicestatus?mode=ok");
    }

    @Test
    public void bannersFollowTheServiceStatusPolls() throws Exception {
        GetLoginDetailsActivity screen = Robolectric.buildActivity(GetLoginDetailsActivity.class).setup().get();
        View error = screen.findViewById(R.id.connectionError);
        View slow = screen.findViewById(R.id.slowConnection);

        // Each state is checked by polling until the next status poll has updated both banners.
        assertTrue("reachable: no banner", waitFor(() -> error.getVisibility() == View.GONE && slow.getVisibility() == View.GONE, 25));

        // In down mode only the error banner may show.
        stub("POST", "servicestatus?mode=down");
        assertTrue("down: error banner only", waitFor(() -> error.getVisibility() == View.VISIBLE && slow.getVisibility() == View.GONE, 25));

        // Each slow answer takes 1.5 s and a poll asks twice, beyond the 2.5 s threshold; the
        // service ends reachable, as the next tests expect it.
        stub("POST", "servicestatus?mode=slow&millis=1500");
        assertTrue("slow: slow banner only", waitFor(() -> slow.getVisibility() == View.VISIBLE && error.getVisibility() == View.GONE, 25));
    }

    @Test
    public void screenVisitPostsTheUsageStatForTheSignedInUser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This user name becomes the un field of the posted stat.
        app.getSharedPreferences("BeameSessionPrefs", 0).edit().putString("session_username", "jsmith").commit();
        // The stored registration id becomes the sn field; the date and app version are stored
        // next to it, under the keys PushNotificationUtil defines.
        Framework.getAppPreferences().edit()
                .putString(PushNotificationUtil.PROPERTY_REG_ID, "reg-7f3a")
                .putLong(PushNotificationUtil.PROPERTY_REG_DATE, System.currentTimeMillis())
                .putInt(PushNotificationUtil.PROPERTY_APP_VERSION, Framework.getVersionCode())
                .commit();

        // MainActivity posts the same way, but its token timer outlives the test and would fire into later ones.
        Robolectric.buildActivity(RequestAquoteActivity.class).setup();

        // The expected log fragment: un is the session user, ua is the screen's label and sn is
        // the registration id. The quotes are escaped because the body sits inside the JSON log
        // entry.
        String expected = "\"body\":\"un=jsmith&pn=2&ua=Request a Quote&sn=reg-7f3a\"";
        assertTrue(waitFor(() -> statsLog().contains(expected)));
    }

    @Test
    public void serviceStatusReplyWithACharacterSplitBetweenReadsIsRead() throws Exception {
        // The status poll's reader (RemoteDataLoader.fetchText), against a server that sends the
        // reply in two parts with the two bytes of the "é" on either side.
        byte[] reply = "{\"status\":\"ok\",\"note\":\"café\"}".getBytes(StandardCharsets.UTF_8);
        // The reply ends with the two bytes of the é, a quote and a brace, so cutting three bytes
        // from the end puts the first byte of the é in the first part and its second byte in the
        // second part.
        int split = reply.length - 3;
        // Port 0 lets the system pick a free port, which the URL reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/servicestatus", exchange -> {
            // A length of 0 makes the server send the body chunked, so each write can go out as
            // its own chunk.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply, 0, split);
                // Flushing and pausing for 300 ms make the client receive the first part on its
                // own before the rest arrives.
                out.flush();
                Thread.sleep(300);
                out.write(reply, split, reply.length - split);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/servicestatus";
            // The whole decoded reply must match. A reader that decoded each part on its own would
            // turn the split é into replacement characters.
            assertEquals(new String(reply, StandardCharsets.UTF_8), new RemoteDataLoader().fetchText(url, null));
        } finally {
            // Stops the server at once, even when the assertion fails.
            server.stop(0);
        }
    }

    private static String statsLog() {
        try {
            // A failed log query yields an empty string, so waitFor keeps polling instead of the
            // test erroring out.
            return stub("GET", "log?host=metrics-gateway.example&path=/stats");
        } catch (Exception e) {
            return "";
        }
    }
}
