/*
 * Raw result of one HTTP call: the status code and the body text. The body is null for statuses
 * where execute reads no body.
 */
package com.garnolia.framework.rest;

public class RestResponse {

    private boolean         hasData             = false;
    private int             statusCode;
    private String          data;

    public RestResponse(int statusCode, String data) {
        if (data != null) {
            hasData     = true;
        }
        this.data       = data;
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getData() {
        return data;
    }

}
