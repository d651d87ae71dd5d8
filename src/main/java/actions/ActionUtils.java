/*
 * Static helpers that start other screens from a Context: one hands a stored contact's number to
 * the dialer, the other brings the start screen back.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evtevio.mercermettl.ui.activity.MainActivity;

import contacts.ContactInfo;
import contacts.ContactManager;

public final class ActionUtils {

    // Opens the phone dialer with the named contact's number.
    public static void openContact(Context context, String name) {
        ContactInfo contact = ContactManager.getInstance(context).find(name);
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.phone)));
    }

    // Opens the start screen again, now that the permissions are held.
    public static void handlePermissionGranted(Context context) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a Context that is not an activity, such as
        // the application context.
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
