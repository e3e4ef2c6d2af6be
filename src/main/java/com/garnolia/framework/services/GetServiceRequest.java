/*
 * Base for GET calls: getMethod is fixed to GET, subclasses still supply host, URL and endpoint,
 * and the body stays the inherited null.
 */
package com.garnolia.framework.services;

import com.garnolia.framework.rest.RestCommand;

/**
 * A ServiceRequest sent as GET, without a body.
 */
public abstract class GetServiceRequest extends ServiceRequest {

    @Override
    public RestCommand.HttpMethod getMethod() {
        return RestCommand.HttpMethod.GET;
    }
}
