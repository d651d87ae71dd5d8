/*
 * Builds and shows an AlertDialog from string resources and routes its two buttons to a Listener.
 * The positive colour is applied after show, because the dialog's buttons exist only once it is
 * shown.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public final class DialogHelper {
    public interface Listener {
        void onPositive();

        void onNegative();
    }

    // Shows a dialog whose positive button text has the given colour.
    public static void show(Activity activity, int titleRes, int messageRes, int positiveRes, int positiveColorRes,
                                   int negativeRes, Listener listener, boolean cancelable) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, (d, which) -> listener.onPositive())
                .setNegativeButton(negativeRes, (d, which) -> listener.onNegative())
                .setCancelable(cancelable)
                .show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(activity, positiveColorRes));
    }
}
