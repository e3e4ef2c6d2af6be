/*
 * Runs a ServiceRequest through execute and turns the RestResponse into a CommandResult. JSON
 * bodies are parsed into the request's response class with an @Expose-only Gson. Failures thrown
 * by execute become error results, and a body that cannot be parsed comes back as the raw string.
 */
package com.garnolia.framework.rest;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garnolia.framework.exception.ServiceException;
import com.garnolia.framework.services.ServiceRequest;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class JsonRestCommand<ReturnObject> extends RestCommand {
    private static final String TAG = "JsonRestCommand";
    private static final GsonBuilder gsonBuilder;
    private static final Gson gson;

    static {
        gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        gson = gsonBuilder.create();
    }

    public JsonRestCommand(String host, String baseUrl) {
        super(host, baseUrl);
    }

    public final CommandResult executeCommand(ServiceRequest service) {
        RestResponse response;
        try {
            response = execute(service.getMethod(), service.getEndpoint(), service.getParams(), service.getBody(), service.getHeaders());
        } catch (Throwable throwable) {
            // Any Throwable, including unknown statuses and timeouts, is wrapped here, so callers
            // receive an error result rather than an exception.
            return new CommandResult(new ServiceException(throwable.getMessage()));
        }

        if (response == null) {
            return null;
        }

        if (response.getData() != null
                && response.getData().length() > 0
                && service.getResponseClass() != null) {

            // A literal "Not Found" body is treated as no data: the status is kept and the payload
            // dropped.
            if (response.getData().equals("Not Found")) {
                Log.d(TAG, "No Data Found");
                return new CommandResult(response.getStatusCode()
                                            , null);
            } else if (service.getResponseClass() == String.class) {
                return new CommandResult(response.getStatusCode()
                                            , response.getData());
            }

            try {
                return new CommandResult(response.getStatusCode()
                                            , (Serializable) gson.fromJson(response.getData()
                                                        , service.getResponseClass()));
            } catch (Exception err) {
                return new CommandResult(response.getStatusCode()
                                            , response.getData());
            }

        } else {
            return new CommandResult(response.getStatusCode()
                                        , null);
        }
    }

    @Override
    protected HttpURLConnection configureConnection(HttpURLConnection conn) {
        super.configureConnection(conn);
        // These defaults are set after the base hook. openConnection can still replace
        // Content-Type for a non-empty body, because it calls this hook before writing the body.
        conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        conn.setRequestProperty("Accept", "application/json");
        return conn;
    }
}
