/*
 * Adds typed int and boolean getters to java.util.Properties, each falling back to a given
 * default.
 */
package com.garnolia.framework.config;

import android.util.Log;

import java.util.Properties;

/*
  The frameworks config based on
  java.util.Properties extended with some typed getter helpers
     */
public class TypedProperties extends Properties {

    /**
     * A missing key yields the default's own text, which parses back to it; unparsable text such
     * as 30s is logged and replaced by defaultValue.
     */
    public int getInt(String prop, int defaultValue) {
        String value = getProperty(prop,  defaultValue + "");
        int retval;
        try {
            retval = Integer.parseInt(value);
        }
        catch (Exception ex) {
            Log.e("MixProperties", "Error parsing int " + value + " setting to default " + defaultValue, ex);
            retval = defaultValue;
        }
        return retval;
    }

    public boolean getBoolean(String prop, boolean defaultValue) {
        // Lowercased before comparing, so TRUE counts as true, while yes or 1 give false whatever
        // the default.
        String value = getProperty(prop, defaultValue + "").toLowerCase();
        return value.equals("true");
    }
}
