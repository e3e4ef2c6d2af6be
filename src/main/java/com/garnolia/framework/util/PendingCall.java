/*
 * Holds what dial needs to retry a call after a permission prompt; PermissionCode sends it to the
 * call-permission case in CallUtils.onRequestPermissionsResult.
 */
package com.garnolia.framework.util;

import android.app.Activity;
import android.content.Context;

public class PendingCall {

    public int PermissionCode = CallUtils.PERMISSIONS_REQUEST_CALL_PHONE;
    public String telNumber;
    public Context context;
    public Activity activity;
    public PendingCall(Context context, Activity activity, String telNumber){
        this.context = context;
        this.telNumber = telNumber;
        this.activity = activity;
    }
}
