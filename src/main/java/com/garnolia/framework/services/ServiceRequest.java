/*
 * Abstract description of one REST call. Subclasses must supply host, URL, endpoint and HTTP
 * method, and may override params, body and headers, which default to null, and the reply class
 * and format, which default to String and JSON. Because it is Serializable, every field a subclass
 * adds must be serializable as well.
 */
package com.garnolia.framework.services;

import android.content.ContentValues;

import com.garnolia.framework.rest.RestCommand;

import java.io.Serializable;

/**
 * A call to a REST service: where it goes, what it sends and the class its JSON reply is read
 * into. ServiceLauncher runs it.
 */
public abstract class ServiceRequest implements Serializable {

    public enum DataFormat {
        /**
         * JSON is the only format, so getResponseType can return nothing else.
         */
        JSON
    }

    public abstract String getHost();

    public abstract String getUrl();

    public abstract String getEndpoint();

    public abstract RestCommand.HttpMethod getMethod();

    /**
     * Defaults to null, as do getBody and getHeaders; a subclass overrides only the parts its call
     * sends.
     */
    public ContentValues getParams() {
        return null;
    }

    public String getBody() {
        return null;
    }

    public ContentValues getHeaders() {
        return null;
    }

    /**
     * Raw Class with String as the default, so the reply type stays String unless a subclass names
     * another class.
     */
    public Class getResponseClass() {
        return String.class;
    }

    public DataFormat getResponseType() {
        return DataFormat.JSON;
    }
}
