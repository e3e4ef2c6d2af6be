package com.garnolia.beame.state;

import android.app.Activity;

/**
 * public static holder for an activity reference
 */
public class ActivityHolder
{
    /**
     * One process-wide slot. Each assignment replaces the activity for every reader.
     */
    public static Activity activity;

}
