/*
 * Runtime permission checks: hasPermissions is true only if every listed permission is granted, so
 * an empty list counts as granted. handleResult turns a request's results into one toast that
 * names the refused permissions.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evtevio.mercermettl.R;

import java.util.ArrayList;

public final class PermissionUtils {

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Tells the user which of the asked permissions were refused.
    public static void handleResult(Activity activity, String[] permissions, int[] grantResults) {
        ArrayList<String> refused = new ArrayList<>();
        // grantResults must hold at least one entry per permission, in the same order.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // Keeps the text after the last dot, e.g. android.permission.CAMERA becomes
                // CAMERA.
                refused.add(permissions[i].substring(permissions[i].lastIndexOf('.') + 1));
            }
        }
        // No toast when everything was granted or the arrays are empty.
        if (!refused.isEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.msg_permissions_denied, String.join(", ", refused)),
                    Toast.LENGTH_LONG).show();
        }
    }
}
