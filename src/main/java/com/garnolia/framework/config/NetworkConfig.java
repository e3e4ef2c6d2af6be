package com.garnolia.framework.config;

import android.util.Log;

import com.garnolia.framework.Framework;

import java.io.InputStream;

public class NetworkConfig {
    public static int HTTP_TIMEOUT;
    public static String HOST_PROTOCOL;

    static {
        // If the asset cannot be opened or read, the error is logged and HTTP_TIMEOUT stays 0 and
        // HOST_PROTOCOL null.
        try (InputStream in = Framework.getAppAssets().open("network.properties")) {
            TypedProperties configProperties = new TypedProperties();
            configProperties.load(in);

            HTTP_TIMEOUT = configProperties.getInt("http_timeout", 30000);
            HOST_PROTOCOL = configProperties.getProperty("host_protocol", "https://");
        } catch (Exception e) {
            Log.e("CONFIG_CONSTANTS", "Error reading mix.properties file", e);
            e.printStackTrace();
        }
    }
}
