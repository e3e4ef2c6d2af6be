/*
 * Push registration call. The host and base URL come from AppConfig, the method is POST and the
 * endpoint is /RegisterDevice. The body is a ClientInfo JSON naming the application, this token,
 * the FIREBASE device type, the OS release and the member. Subclasses reuse token and member and
 * override only the endpoint and, for confirmation, the body.
 */
package com.garnolia.framework.push;

import android.os.Build;

import com.garnolia.framework.config.AppConfig;
import com.garnolia.framework.model.ClientInfo;
import com.garnolia.framework.rest.RestCommand;
import com.garnolia.framework.services.ServiceRequest;

/**
 * Registers this device's push token for a member with the push server named in mix.properties.
 */
public class RegisterDeviceRequest extends ServiceRequest {

    /**
     * Protected so that subclasses can build their own bodies from the same token and member.
     */
    protected final String token;
    protected final String member;

    public RegisterDeviceRequest(String token, String member) {
        this.token = token;
        this.member = member;
    }

    @Override
    public String getHost() {
        return AppConfig.PUSH_NOTIFICATION_HOST;
    }

    @Override
    public String getUrl() {
        return "https://" + AppConfig.PUSH_NOTIFICATION_HOST + AppConfig.PUSH_NOTIFICATION_VIRTUAL_DIRECTORY;
    }

    @Override
    public String getEndpoint() {
        return "/RegisterDevice";
    }

    @Override
    public RestCommand.HttpMethod getMethod() {
        return RestCommand.HttpMethod.POST;
    }

    @Override
    public String getBody() {
        ClientInfo info = new ClientInfo();
        info.setApplicationName(AppConfig.APPLICATION_NAME);
        info.setCommsId(token);
        // Always FIREBASE, whatever kind of token was given.
        info.setDevice(ClientInfo.DeviceType.FIREBASE);
        // Build.VERSION.RELEASE is the user-visible Android version string.
        info.setOsVersion(Build.VERSION.RELEASE);
        info.setUserName(member);
        return info.toJson();
    }
}
