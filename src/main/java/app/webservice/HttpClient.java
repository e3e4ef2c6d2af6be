/*
 * Sends one GET or POST over HttpURLConnection and keeps the body of a successful reply in the
 * instance, where getResponse reads it afterwards. get and post both add the session access token
 * as the Authorization header before calling execute. execute turns the status into an outcome:
 * 200, 201 and 202 store the body and return true; 204, 401, 403, 404 and 503 return false; any
 * other status is logged and raised as an error. response starts null and changes only on success,
 * so a fresh instance reports a failed call as null, while a reused one still holds the earlier
 * body.
 */
package app.webservice;

import android.content.ContentValues;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import com.garnolia.framework.exception.ServiceException;
import com.garnolia.framework.rest.RestCommand;
import com.garnolia.framework.util.SessionUtil;

public class HttpClient {

    /**
     * Used as both the connect and the read timeout, so each phase of a stalled call can wait up
     * to 30 s.
     */
    private int timeoutMillis = 30000;
    private String response = null;
    private ArrayList pendingHeaders = new ArrayList();
    private String requestBody = "";

    private boolean execute(String url, String payload, boolean post, ContentValues headers) {
        int status = 0;
        try {
            URL parsedURL = new URL(url);
            // The setting is static and changes the default for every HttpURLConnection created
            // afterwards in the process; a 3xx reply is not followed and lands in the default
            // branch below.
            HttpURLConnection.setFollowRedirects(false);
            HttpURLConnection conn = (HttpURLConnection) parsedURL.openConnection();
            // Add headers
            if (headers != null && headers.size() > 0) {
                for (String name : headers.keySet()) {
                    conn.setRequestProperty(name, headers.getAsString(name));
                }
            }
            try {
                conn.setRequestMethod((post ? "POST" : "GET"));
                conn.setUseCaches(false);
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Host", parsedURL.getHost());
                conn.setConnectTimeout(this.timeoutMillis);
                conn.setReadTimeout(this.timeoutMillis);
                if (post) {
                    // Content-Length counts encoded bytes, not characters: "é" adds 2 under UTF-8.
                    // A null payload with post true throws NullPointerException here.
                    byte[] data = payload.getBytes();
                    conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                    conn.setDoOutput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    outputStream.write(data);
                }
                status = conn.getResponseCode();
                // These statuses give false without touching response, so the caller sees whatever
                // value it held before.
                if (status == HttpURLConnection.HTTP_NO_CONTENT || status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_UNAVAILABLE) {
                    return false;
                } else if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_ACCEPTED) {
                    // Redirects and server errors such as 500 reach the default branch; 403 and
                    // 404 are soft failures like 204.
                    switch (status) {
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            return false;
                        default:
                            Log.e("pnote", "Unknown Status "+status);
                            throw(new ServiceException("Unknown Status "+status));
                    }
                } else {
                    StringBuilder totalResponse = new StringBuilder();
                    // The body is read one char at a time into the builder, decoded as UTF-8.
                    BufferedReader rd = new BufferedReader(new InputStreamReader(RestCommand.openBody(conn), "UTF-8"));
                    int d;
                    while ((d = rd.read()) != -1) {
                        totalResponse.append((char) d);
                    }
                    if (totalResponse.length() > 0) {
                        Log.d("pnote", "\tData Returned");
                    }
                    this.response = totalResponse.toString();
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // Runs on every exit, including the early false returns and thrown errors.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (MalformedURLException e) {
            // Checked URL and I/O failures are rethrown unchecked, so callers of get and post need
            // not declare them.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Success ...
        return true;
    }

    public String getResponse()
    {
        return response;
    }

    /**
     * execute's boolean is dropped, so a caller of get learns of failure only from a null
     * getResponse on a fresh instance.
     */
    public void get(String url) {
        ContentValues headers = new ContentValues();
        headers.put("Authorization", SessionUtil.getAccessToken());
        this.execute(url, null, false, headers);
    }

    /**
     * Returns true only for 200, 201 or 202; the token and JSON content type are sent on every
     * call.
     */
    public boolean post(String url, String payload) {
        ContentValues headers = new ContentValues();
        headers.put("Authorization", SessionUtil.getAccessToken());
        headers.put("Content-Type", "application/json");

        return this.execute(url, payload, true, headers);
    }

    public String getResponseText()
    {
        return getResponse();
    }

}
