/*
 * Gson model for the token-refresh response: the JSON field jwt fills jwtAccessToken, which the
 * getter returns unchanged.
 */
package com.garnolia.beame.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.garnolia.framework.model.BaseModel;

import java.io.Serializable;

public class AccessToken extends BaseModel implements Serializable
{
    @Expose
    @SerializedName("jwt")
    private String jwtAccessToken;

    public String getJwtAccessToken()
    {
        return jwtAccessToken;
    }
}
