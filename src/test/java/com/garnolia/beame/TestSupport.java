package com.garnolia.beame;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the server stand-in's admin endpoints, and waiting for the app's background
 * work while the main looper runs what it posts.
 */
public final class TestSupport {

    /**
     * Every admin path is appended to this prefix, for example "reset" or "log?path=...".
     */
    private static final String ADMIN = "https://service-gateway.example/_stub/";

    private TestSupport() {}

    /** GET or POST an admin path of the server stand-in, e.g. "log?host=metrics-gateway.example". */
    public static String stub(String method, String path) throws Exception {
        // For an HTTP status of 400 or more, HttpURLConnection.getInputStream throws, so a failing
        // admin call fails the calling test.
        HttpURLConnection conn = (HttpURLConnection) new URL(ADMIN + path).openConnection();
        conn.setRequestMethod(method);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            // The body is read whole and decoded as UTF-8; the connection is closed in finally
            // even when reading fails.
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /** Runs the main looper and waits, up to ten seconds, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 10);
    }

    /** Runs the main looper and waits, up to the given seconds, until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Rounds of 50 ms each: ten seconds gives 200 rounds. The looper clock advances and due
        // tasks run before the check, then a real sleep lets background threads work.
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets background work run for the given time while the main looper keeps up. */
    public static void settle(long millis) throws InterruptedException {
        // Never checks anything: 500 ms gives ten rounds of a real sleep followed by 50 ms of
        // looper time.
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
