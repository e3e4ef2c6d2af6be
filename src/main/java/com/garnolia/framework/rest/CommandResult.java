/*
 * Outcome of one REST command: either an HTTP status with an optional payload, or an exception
 * with status -1. isSuccess is true only for 200, so a 201 or 202 result that carries data is not
 * reported as success.
 */
package com.garnolia.framework.rest;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class CommandResult implements Serializable {
    public static final String COMMAND_KEY                  = "key";
    public static final String COMMAND_RESULT               = "result";

    private boolean                 hasData                     = false;
    private boolean                 error                       = false;

    private int                     statusCode;
    private Serializable            resultObject;
    private Exception               exception;

    public CommandResult(int statusCode, Serializable data) {
        if (data != null) hasData = true;
        this.resultObject   = data;
        this.statusCode     = statusCode;
    }

    /**
     * A status of -1 matches no HTTP code, so isSuccess and isAuthError both return false for an
     * exception result.
     */
    public CommandResult(Exception e) {
        error       = true;
        exception   = e;
        statusCode  = -1;
    }

    public Serializable getResultObject() {
        return resultObject;
    }

    public boolean isSuccess() {
        return statusCode == HttpURLConnection.HTTP_OK;
    }

    public boolean isAuthError() {
        // Both 401 and 403 count as authentication failures.
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN;
    }

    public boolean isError() {
        return error;
    }
}
