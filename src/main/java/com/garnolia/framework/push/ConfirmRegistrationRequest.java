/*
 * Same host, URL and POST method as RegisterDeviceRequest, but sent to /ConfirmRegistration with a
 * ConfirmationRequest body that adds the pin.
 */
package com.garnolia.framework.push;

import com.garnolia.framework.config.AppConfig;
import com.garnolia.framework.model.ConfirmationRequest;

/**
 * Confirms a registration with the pin the push server sent to this device.
 */
public class ConfirmRegistrationRequest extends RegisterDeviceRequest {

    private final String pin;

    public ConfirmRegistrationRequest(String token, String member, String pin) {
        super(token, member);
        this.pin = pin;
    }

    @Override
    public String getEndpoint() {
        return "/ConfirmRegistration";
    }

    @Override
    public String getBody() {
        // Argument order is member, token, application name, two empty strings, then pin; this
        // differs from the setter order in the parent's body.
        return new ConfirmationRequest(member, token, AppConfig.APPLICATION_NAME, "", "", pin).toJson();
    }
}
