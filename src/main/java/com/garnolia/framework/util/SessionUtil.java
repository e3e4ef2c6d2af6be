/*
 * Reads and writes login state in app preferences: the JWT access and refresh tokens, a separate
 * session token, and the remembered username. The two expiry checks parse the stored JWT and
 * report it as expired two minutes before its expiry time, or whenever parsing fails.
 */
package com.garnolia.framework.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.auth0.android.jwt.JWT;
import com.garnolia.framework.Framework;

import java.util.Date;

/**
 * This handles the access of credentials etc
 */
public class SessionUtil {
    //reads the stored JWT access token
    public static String getAccessToken(){
        SharedPreferences preferences = Framework.getAppPreferences();
        // Returns an empty string when preferences are unavailable; the save methods do no such
        // check.
        if (preferences == null) return "";
        return preferences.getString("jwt_access_token", "");
    }

    //save the session token into SharedPreferences
    public static void saveToken(String token) {
        SharedPreferences prefs = Framework.getAppPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        // Stored under "token", apart from the JWT keys, so clearing it leaves the access and
        // refresh tokens in place.
        edit.putString("token", token);
        edit.commit();
    }

    public static void saveCredentials(String username, String password, boolean remember) {
        SharedPreferences prefs = Framework.getAppPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("username", username);
        edit.putBoolean("remember", remember);
        // The password is never kept on the device; any earlier stored one is removed.
        edit.remove("password");
        edit.commit();
    }

    public static Boolean isAccessTokenExpired() {
        if (getAccessToken() == null) return true;
        try {
            JWT jwt = new JWT(getAccessToken());
            long currentTime = new Date().getTime();
            // For example, a token expiring at 12:00:00 gives a threshold of 11:58:00 (120,000 ms
            // earlier), so it counts as expired from just after 11:58:00.
            long expireTime = jwt.getExpiresAt().getTime() - (2000 * 60); //give a 2 minute margin
            Log.d("SessionUtil", "Checking JWT Access Token: CurrentTime: " + new Date(currentTime).toString() + " Expires At: " + new Date(expireTime).toString());
            if (currentTime > expireTime) return true;
        } catch (Exception ex) {
            // Any exception, such as a value that is not a parseable JWT or one without an expiry,
            // counts as expired.
            Log.e("SessionUtil", ex.getMessage());
            return true;
        }
        return false;
    }

    public static void saveAccessToken(String accessToken) {
        SharedPreferences prefs = Framework.getAppPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("jwt_access_token", accessToken);
        edit.commit();
    }

    public static Boolean isRefreshTokenExpired() {
        if (getRefreshToken() == null) return true;
        try {
            JWT jwt = new JWT(getRefreshToken());
            long currentTime = new Date().getTime();
            // Same two-minute margin as the access token check.
            long expireTime = jwt.getExpiresAt().getTime() - (2000 * 60); //give a 2 minute margin
            Log.d("SessionUtil", "Checking JWT Refresh Token: CurrentTime: " + new Date(currentTime).toString() + " Expires At: " + new Date(expireTime).toString());
            if (currentTime > expireTime) return true;
        } catch (Exception ex) {
            Log.e("SessionUtil", ex.getMessage());
            return true;
        }
        return false;
    }

    public static void saveRefreshToken(String refreshToken) {
        SharedPreferences prefs = Framework.getAppPreferences();
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("jwt_refresh_token", refreshToken);
        edit.commit();
    }

    public static String getRefreshToken() {
        SharedPreferences preferences = Framework.getAppPreferences();
        if (preferences == null) return "";
        return preferences.getString("jwt_refresh_token", "");
    }

    public static void clearCredentials() {
        // Empties the username, sets remember to false and removes any stored password, then
        // empties the session token.
        saveCredentials("", "", false);
        saveToken("");
    }
}
