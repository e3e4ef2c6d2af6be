/*
 * One-button alert dialogs. The four public methods differ only in the icon id they pass to show,
 * which hands a Runnable to the activity's UI thread; the Runnable builds and shows an AlertDialog
 * with a title, a message and a single positive button. The finishing check runs when the Runnable
 * executes, not when the method is called.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * One-button dialogs. Each may be called from any thread: the dialog is shown on the activity's UI
 * thread, and not at all once the activity is finishing.
 */
public class DialogHelper {

    public static void showAlert(Activity activity, String title, String message, String button) {
        show(activity, title, message, button, android.R.drawable.ic_dialog_alert);
    }

    public static void showMessage(Activity activity, String title, String message, String button) {
        show(activity, title, message, button, android.R.drawable.ic_dialog_info);
    }

    public static void showErrorMessage(Activity activity, String title, String message, String button) {
        show(activity, title, message, button, android.R.drawable.stat_notify_error);
    }

    public static void showDialog(Activity activity, String title, String message, String button) {
        // Icon id 0 gives no icon, so this dialog's title has none.
        show(activity, title, message, button, 0);
    }

    private static void show(final Activity activity, final String title, final String message, final String button, final int icon) {
        // runOnUiThread runs the Runnable at once when it is already on the UI thread and posts it
        // otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the Runnable because the activity may start finishing between the
                // call and the run; the dialog would otherwise be attached to a window that is
                // going away.
                if (activity.isFinishing()) return;
                // The positive button has a null listener, so pressing it only dismisses the
                // dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(icon)
                        .setPositiveButton(button, null)
                        .show();
            }
        });
    }
}
