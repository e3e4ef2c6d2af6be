/*
 * Keeps the running Application in a static field set by its constructor, and offers static
 * helpers for the app context, assets, preferences, version code and a foreground flag. Every
 * helper except getVersionCode checks that instance first and returns null or false when there is
 * none; getVersionCode expects it to exist. BaseActivity sets the flag through markVisible and
 * markHidden.
 */
package com.garnolia.framework;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.garnolia.framework.config.AppConfig;

public class Framework extends Application {

    public Framework() {
        instance = this;
    }

    private boolean applicationVisible = false;
    public static Context getAppContext(){
        return instance == null? null : instance.getApplicationContext();
    }

    // reference to the activity that is currently in the foreground
    private Activity activeActivity = null;


    public static void setActiveActivity(Activity activity){
        if(instance != null)
            instance.activeActivity = activity;
    }

    public static AssetManager getAppAssets(){
        return instance == null? null : instance.getApplicationContext().getResources().getAssets();
    }

    /**
     * Naming the file with AppConfig.APPLICATION_CODE loads AppConfig on first use, and
     * AppConfig's static block reads its asset through getAppAssets.
     */
    public static SharedPreferences getAppPreferences() {
        if (instance == null)
            return null;
        else
            return getAppContext().getSharedPreferences(AppConfig.APPLICATION_CODE, Context.MODE_PRIVATE);
    }

    public static void markVisible(){
        if(instance != null)
            instance.applicationVisible = true;
    }

    public static void markHidden(){
        if(instance != null)
            instance.applicationVisible = false;
    }

    public static boolean isApplicationVisible(){
        return instance == null ? false : instance.applicationVisible;
    }

    public static int getVersionCode(){
        try {
        Context context = getAppContext();
        // Looks up versionCode for this app's own package and rethrows a lookup failure as an
        // unchecked exception.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }

    }


    private static Framework instance;
}
