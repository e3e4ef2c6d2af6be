/*
 * Describes the token-refresh call for the framework's GET service layer. The request goes to
 * /refreshtoken on the fixed gateway host with no parameters, and the response is mapped to
 * AccessToken.
 */
package com.garnolia.beame.api;

import android.content.ContentValues;

import com.garnolia.beame.model.AccessToken;
import com.garnolia.framework.services.GetServiceRequest;
import com.garnolia.framework.util.SessionUtil;

import java.io.Serializable;

public class ApiConfig extends GetServiceRequest implements Serializable
{
    @Override
    public String getHost()
    {
        return "auth-gateway.example";
    }

    @Override
    public String getUrl()
    {
        return "https://auth-gateway.example";
    }

    @Override
    public String getEndpoint()
    {
        return "/refreshtoken";
    }

    @Override
    public ContentValues getParams()
    {
        return new ContentValues();
    }

    @Override
    public Class getResponseClass()
    {
        return AccessToken.class;
    }

    @Override
    public ContentValues getHeaders()
    {
        ContentValues headers = new ContentValues();
        // The stored refresh token is the whole Authorization value, with no scheme prefix in
        // front of it.
        headers.put("Authorization", SessionUtil.getRefreshToken());

        return headers;
    }
}
