/*
 * Places a phone call after the user confirms it, and requests the CALL_PHONE permission first
 * when it is missing. placeCall shows a dialog whose Call button leads to dial. dial either starts
 * the call intent or stores a PendingCall in the static table under a fresh request code and asks
 * the system for permission. The permission result must then reach onRequestPermissionsResult with
 * that same request code, which takes the pending call out of the table and either dials again or
 * shows a denial dialog. The table and its counter are static, so pending calls outlive any single
 * dialog or activity instance.
 */
package com.garnolia.framework.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.garnolia.framework.dialog.SkinnedInfoDialog;

import java.util.Hashtable;

/**
 * This is the functionality required to place a phone call on android
 */
public class CallUtils {

    // for callback requests
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 1000;

    private static String TAG = "CONTACT_UTILS";
    /**
     * Pending calls keyed by the permission request code they were sent with; the counter below is
     * the next code to hand out.
     */
    private static Hashtable<Integer, PendingCall> calls = new Hashtable<>();
    private static int callRequestPostion = 0;

    /**
     * Perform the call to the phone. This method will check permissions and display appropriate
     * messages
     * <p/>
     * @param context       - Used for displaying dialogs. you need an non application context
     * @param activity      - Used for checking and getting application permissions
     * @param info          - The formatted phone number to display in the dialog
     * @param cleanTelNum   - The cleaned phone number to call on the device
     */
    public static void placeCall(final Context context, Activity activity, String info, String cleanTelNum){
        // Same as the five-argument form with no listener, so the buttons only dial or dismiss.
        placeCall(context, activity, info, cleanTelNum, null);
    }

    /**
     * Perform the call to the phone. This method will check permissions and display appropriate
     * messages
     * <p/>
     * @param context       - Used for displaying dialogs. you need an non application context
     * @param activity      - Used for checking and getting application permissions
     * @param info          - The formatted phone number to display in the dialog
     * @param cleanTelNum   - The cleaned phone number to call on the device
     * @param callback      - Callback when dismissed. A CallListener object
     */
    public static void placeCall(final Context context, final Activity activity, String info, final String cleanTelNum, final CallListener callback){

        // The dialog is built on the activity; context is kept for the permission check, starting
        // the call and the denial dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

        // setup dialog
        alertDialog.setTitle("Place Phone Call");
        alertDialog.setMessage("Phone \"" + info + "\"");
        alertDialog.setIcon(android.R.drawable.ic_dialog_dialer);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Call", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // The listener hears about acceptance before dial runs, so it is told even when
                // the call then waits on a permission prompt.
                if (callback != null){
                    callback.onAccept();
                }
                dial(context, activity, cleanTelNum);
            }
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                if (callback != null){
                    callback.onReject();
                }
            }
        });
        alertDialog.show();
    }

    /*
     * Dial the number passed.
     * This will check if permission are present, and will fire a UI event to get user to accept
     */
    private static void dial(Context context, Activity activity, String number){
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is cut down to digits, with a leading 0 replaced by +27, then URI-encoded
        // after the tel: scheme.
        callIntent.setData(Uri.parse("tel:" + Uri.encode(normalizePhoneNumber(number).trim())));
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //this line is important

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            // The raw number, not the normalized one, is stored, so the retry goes through dial
            // and is normalized again.
            PendingCall pc = new PendingCall(context, activity, number);
            int result = registerPendingCall(pc);
            // The request code is the pending call's table key, not
            // PERMISSIONS_REQUEST_CALL_PHONE, so several outstanding requests can be told apart.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, result);

        } else {
            Log.d(TAG, "Calling Phone " + number.trim());
            context.startActivity(callIntent);
        }
    }

    /**
     * Register a pending call that needs to be validated with the system.
     * Determines the number of the call that the system validates against
     *
     * @param call - the phone number that must be called.
     * @return = allocated call id.
     */
    private static int registerPendingCall(PendingCall call){

        // Locked on the class because the table and the counter are read and changed together.
        synchronized (CallUtils.class){
            int key = 0;
            if (calls.size()==0){
                // With an empty table, numbering restarts: the first call gets key 10 and the
                // counter moves to 11. A second, different number then gets 11, and the counter
                // moves to 12.
                key=callRequestPostion = 10;
                calls.put(key, call);
                callRequestPostion++;
            } else {
                //search for match
                for (Integer k : calls.keySet()){
                    // Matching uses the raw number string, so a repeat request for the same number
                    // replaces the older entry under its old key. Keys start at 10, so 0 can mark
                    // "no match".
                    if(calls.get(k).telNumber.equals(call.telNumber)){
                        key=k;
                        calls.remove(k);
                        calls.put(k, call);
                        break;
                    }
                }
                // place to next
                if (key==0){
                    calls.put(callRequestPostion, call);
                    key = callRequestPostion;
                    callRequestPostion++;
                }
            }
            return key;
        }
    }

    /**
     * Cleans the number for dialing. Makes sure that is ia valid number without characters
     * <p/>
     * @param number - case number to clean
     * @return - the cleaned number
     */
    private static String normalizePhoneNumber(String number){
        StringBuilder stringBuilder = new StringBuilder();
        for (char c : number.toCharArray()) {
            // Only characters from '0' to '9' are kept, so "(012) 345-6789" becomes "0123456789".
            if ((byte) c >= '0' && (byte) c <= '9') {
                stringBuilder.append(c);
            }
        }

        number = stringBuilder.toString();
        // A leading 0 is replaced by +27, so "0123456789" becomes "+27123456789"; other numbers,
        // and an empty result, are returned unchanged.
        if (number.startsWith("0")) {
            number = "+27" + number.substring(1);
        }

        return number;
    }

    /**
     * This is called by the system once a permission request has been completed.
     * finds the call from the callback code, executes the call if the permission was allowed
     *
     * @param requestCode  - the key, used to find the context, activity and telephone number
     * @param permissions  - permissions submitted, we are only really looking for the call phone permission
     * @param grantResults - the results, 0 = okay, any other number is a problem
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        //if can't locate the call
        PendingCall call = null;
        // A known code is removed at once, so each pending call is handled only once. The code is
        // then swapped for the call's PermissionCode so that it reaches the case below.
        if (calls.containsKey(requestCode)){
            call =calls.remove(requestCode);
            requestCode = call.PermissionCode;
        }
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (call == null){
                    // Reached when the code equals PERMISSIONS_REQUEST_CALL_PHONE but no pending
                    // call was stored under it; any other unknown code falls out of the switch.
                    return;
                }
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // dial checks the permission again, so after a grant it goes straight to the
                    // call intent.
                    dial(call.context, call.activity, call.telNumber);
                } else {
                    // Permission denied
                    SkinnedInfoDialog infoDialog = new SkinnedInfoDialog("CALL Permission",
                            "Call Permission denied, please try call again to grant permission",
                            call.context,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    // The dialog's click listener does nothing, and the pending entry is already
                    // gone, so the user must start the call again.
                    infoDialog.show();
                }
                break;
            }
        }
    }

    /**
     * callback interface to find out if the call was placed or not
     */
    public interface CallListener{
        void onAccept();
        void onReject();
    }
}
