/*
 * Sends the same ClientInfo body and POST method as RegisterDeviceRequest, but to
 * /UnregisterDevice.
 */
package com.garnolia.framework.push;

/**
 * Removes this device's push token for a member from the push server.
 */
public class UnregisterDeviceRequest extends RegisterDeviceRequest {

    public UnregisterDeviceRequest(String token, String member) {
        super(token, member);
    }

    @Override
    public String getEndpoint() {
        return "/UnregisterDevice";
    }
}
