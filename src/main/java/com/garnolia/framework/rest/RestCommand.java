/*
 * Sends one HTTP request through HttpURLConnection and reads back the status and body text.
 * execute is the entry point. It calls openConnection, which builds the URL from baseUrl, the
 * service path and query parameters, sets headers and timeouts, calls the configureConnection hook
 * and writes any body. execute then maps the status code to a RestResponse or an exception, and
 * always disconnects.
 */
package com.garnolia.framework.rest;

import android.content.ContentValues;
import android.util.Log;

import com.garnolia.framework.config.NetworkConfig;
import com.garnolia.framework.exception.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import lombok.SneakyThrows;

public abstract class RestCommand {
    private static String TAG = "REST_COMMAND";
    private String host;
    private String baseUrl;

    public RestCommand(String host, String baseUrl) {
        this.host       = host;
        this.baseUrl    = baseUrl;
    }

    /**
     * Encodes each name and value as UTF-8 form data and joins them as "?a=1&b=2", with "?" only
     * before the first pair. The order follows ContentValues key iteration.
     */
    private String buildQuery(ContentValues params) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder query = new StringBuilder();
        for (String key : params.keySet()) {
            query.append(first ? "?" : "&").append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(params.getAsString(key), "UTF-8"));
            first = false;
        }
        return query.toString();
    }

    /**
     * Resolves the service path against baseUrl. For example, base "x/api" with service "/users"
     * gives "x/api/users", and an empty service gives "x/api". A service that already begins with
     * the base, compared case-insensitively, is used unchanged.
     */
    private final String buildUrl(String service) {
        String baseUrl = getBaseUrl();
        // A missing base URL is reported as a ServiceException before any connection is opened.
        if (baseUrl == null || baseUrl.length() == 0)
            throw new ServiceException("Base URL is not defined");

        if (!baseUrl.endsWith("/"))
            baseUrl += "/";

        if (service == null || service.length() == 0) {
            if (baseUrl.endsWith("/")) {
                return baseUrl.substring(0, baseUrl.length()-1);
            } else {
                return baseUrl;
            }
        } else {
            if (service.toLowerCase().startsWith(baseUrl.toLowerCase())) {
                return service;
            } else {
                return baseUrl + (service.startsWith("/") ? service.substring(1) : service);
            }
        }
    }

    private final HttpURLConnection openConnection(HttpMethod operation, String service, ContentValues params, String body, ContentValues headers) {
        try {
            URL url;
            if (params != null && params.size() > 0) {
                String query = buildQuery(params);
                Log.d(TAG, "\tQuery:"+ query);
                url = new URL(buildUrl(service)+query);
            } else {
                url = new URL(buildUrl(service));
            }
            Log.d(TAG, "\tURL:"+url.toString());

            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setRequestMethod(operation.toString().toUpperCase());
            conn.setUseCaches(false);
            conn.setRequestProperty ("Accept-Encoding", "gzip,deflate");
            conn.setRequestProperty ("Connection", "Keep-Alive");
            // The Host header comes from the host field, which can differ from the host in
            // baseUrl.
            conn.setRequestProperty ("Host", getHost());
            // Caller headers are applied after the defaults above, so they can replace
            // Accept-Encoding, Connection or Host.
            if (headers != null && headers.size() > 0) {
                for (String key : headers.keySet()) {
                    conn.setRequestProperty(key, headers.getAsString(key));
                }
            }

            conn.setConnectTimeout(NetworkConfig.HTTP_TIMEOUT);
            conn.setReadTimeout(NetworkConfig.HTTP_TIMEOUT);

            // This hook runs after the caller headers, so its properties override them. It runs
            // before the body-dependent Content-Type below.
            configureConnection(conn);

            switch (operation) {
                case GET:
                    break;
                case POST:
                case PUT:
                case DELETE:
                    if (body != null && body.length() > 0) {
                        // Content-Length is the byte count, not the character count; for example,
                        // "é" is two bytes in UTF-8.
                        byte[] data = body.getBytes();
                        conn.setRequestProperty ("Content-Length", String.valueOf(data.length));
                        // Content-Type is only overridden for form-like or JSON-like bodies
                        if (body.startsWith("data=")
                                || body.startsWith("fuel=")
                                || body.startsWith("expense=")) {
                            conn.setRequestProperty("Content-Type", "text");
                        } else if (body.contains("{")
                                && body.contains("}")) {
                            conn.setRequestProperty("Content-Type", "application/json");
                        }
                        // setDoOutput must be enabled before getOutputStream, and every header
                        // must already be set, because opening the output stream starts the
                        // request.
                        conn.setDoOutput(true);
                        conn.getOutputStream().write(data);
                        Log.d(TAG, "\tBody:" + body);
                    } else if (operation == HttpMethod.PUT) {
                        conn.setRequestProperty("Content-Length", "0");
                    }
                    break;
                default:
                    throw new RuntimeException("SERVICE NOT IMPLEMENTED");
            }
            return conn;
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @SneakyThrows
    protected final RestResponse execute(HttpMethod method, String url, ContentValues params, String body, ContentValues headers) {
        Log.d(TAG, "Calling Webservice:");
        Log.d(TAG, "\tOperation:"+method);
        Log.d(TAG, "\tService:"+url);

        // setFollowRedirects is static and affects every HttpURLConnection in the process. Here it
        // means a 3xx status reaches the default branch and becomes a ServiceException.
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection conn = openConnection(method, url, params, body, headers);

        try {
            int status = conn.getResponseCode();
            Log.d(TAG, "\tStatus:"+ status);

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    StringBuilder data = new StringBuilder();
                    BufferedReader stream = new BufferedReader(new InputStreamReader(openBody(conn), "UTF-8"));
                    int character;
                    while ((character = stream.read()) != -1) {
                        data.append((char) character);
                    }
                    if (data.length() > 0) Log.d(TAG, "\tData Returned");
                    return new RestResponse(status, data.toString());
                case HttpURLConnection.HTTP_NOT_FOUND:
                case HttpURLConnection.HTTP_FORBIDDEN:
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_NO_CONTENT:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    // These statuses are expected outcomes and return null data, so callers can
                    // branch on the code. For example, 204 has no body and 401/403 mark auth
                    // failures downstream.
                    return new RestResponse(status, null);
                default:
                    Log.e(TAG, "Unknown Status " + status);
                    throw new ServiceException("Unknown Status " + status);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "ConnectTimeoutException", e);
            throw e;
        } catch (java.net.SocketException e) {
            Log.e(TAG, "SocketException", e);
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            throw e;
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "Unknown Exception", e);
            throw new ServiceException(e.getMessage());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The response body, decompressed as its Content-Encoding says: asking for gzip or deflate
     * ourselves turns off the platform's transparent decompression.
     */
    public static InputStream openBody(HttpURLConnection conn) throws IOException {
        InputStream body = conn.getInputStream();
        if ("gzip".equalsIgnoreCase(conn.getContentEncoding())) return new GZIPInputStream(body);
        if ("deflate".equalsIgnoreCase(conn.getContentEncoding())) return new InflaterInputStream(body);
        return body;
    }

    public String getHost() {
        return host;
    }

    /**
     * Hook for subclasses to add request properties; the base version changes nothing.
     * openConnection ignores the return value, so changes must be made on conn itself.
     */
    protected HttpURLConnection configureConnection(HttpURLConnection conn) {
        return conn;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public static enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

}
