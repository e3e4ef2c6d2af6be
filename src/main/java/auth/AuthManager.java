/*
 * Sends a login request through a RemoteDataLoader: login builds a JSON body with the username and
 * password and hands it, with the URL from ApiEndpoints and both callbacks, to fetchAsync.
 * saveToken only hands the token on to SessionUtil.
 */
package auth;

import android.os.Handler;

import com.garnolia.framework.util.SessionUtil;

import org.json.JSONObject;

import app.webservice.ApiEndpoints;
import app.webservice.RemoteDataLoader;

/**
 * Logs in against auth/login. The reply lands in the loader's result, then onSuccess runs on the
 * handler; a failed call or an empty reply runs onFailure.
 */
public class AuthManager {

    /**
     * JSONObject.put can throw JSONException, which is why login declares throws Exception.
     */
    public static void login(Handler handler, String userName, String password, Runnable onSuccess, Runnable onFailure, RemoteDataLoader loader) throws Exception {
        JSONObject credentials = new JSONObject();
        // With org.json, putting a null value removes the key, so a null user name or password is
        // left out of the body.
        credentials.put("username", userName);
        credentials.put("password", password);
        loader.fetchAsync(handler, ApiEndpoints.buildAuthLoginUrl(), credentials, onSuccess, onFailure);
    }

    public static void saveToken(String token) {
        SessionUtil.saveToken(token);
    }
}
