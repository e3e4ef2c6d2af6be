/*
 * Loads app-wide settings from the mix.properties asset through TypedProperties, once, when the
 * class is first used, with a default for each missing key.
 */
package com.garnolia.framework.config;

import android.util.Log;

import com.garnolia.framework.Framework;

import java.io.InputStream;

public class AppConfig {

    public static boolean DEBUG_ON = true;
    /* Database configuration */
    public static int DATABASE_VERSION;
    public static String DATABASE_NAME;
    public static String PROJECT_ID;
    public static String PUSH_NOTIFICATION_HOST;
    public static String PUSH_NOTIFICATION_VIRTUAL_DIRECTORY;
    public static String APPLICATION_NAME;

    public static String APPLICATION_CODE;
    static {

        // Needs the Framework instance, since getAppAssets returns null without it. A failure
        // while opening or loading is only logged, leaving DEBUG_ON true, DATABASE_VERSION 0 and
        // the string fields null.
        try (InputStream in = Framework.getAppAssets().open("mix.properties")) {
            TypedProperties configProperties = new TypedProperties();
            configProperties.load(in);
            // Only true, in any letter case, turns debugging on; any other value that is present
            // turns it off.
            DEBUG_ON = configProperties.getBoolean("debug", true);

            APPLICATION_CODE = configProperties.getProperty("application", "com.garnolia.framework");

            DATABASE_NAME = configProperties.getProperty("database_name", "com.garnolia.framework.db");
            DATABASE_VERSION = configProperties.getInt("database_version", 0);
            PROJECT_ID = configProperties.getProperty("project_id", "");
            PUSH_NOTIFICATION_HOST = configProperties.getProperty("push_notification_host", "");
            PUSH_NOTIFICATION_VIRTUAL_DIRECTORY = configProperties.getProperty("push_notification_service", "");
            APPLICATION_NAME = configProperties.getProperty("application_name", "com.garnolia.framework");
        } catch (Exception e) {
            Log.e("CONFIG_CONSTANTS", "Error reading mix.properties file", e);
            e.printStackTrace();
        }
    }
}
