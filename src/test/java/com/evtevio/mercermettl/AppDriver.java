/*
 * Robolectric helpers that run the real start flow: startTest types an address on MainActivity,
 * taps Start, and builds the test screen from the captured intent. The other helpers trigger
 * lockdown through the page bridge and read what reached the page, draining the main looper first
 * so posted work has run.
 */
package com.evtevio.mercermettl;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evtevio.mercermettl.ui.activity.MainActivity;
import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import js.JsInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Drives the app as a user does: the start screen, then the test screen it opens.
public final class AppDriver {

    public static ActivityController<WebViewActivity> startTest(String address) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.address)).setText(address);
        main.findViewById(R.id.start).performClick();
        // The intent carries the trimmed address and the First extra exactly as MainActivity built
        // them.
        Intent opened = shadowOf(main).getNextStartedActivity();
        ActivityController<WebViewActivity> test = Robolectric.buildActivity(WebViewActivity.class, opened).setup();
        // Runs tasks posted during setup before the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return test;
    }

    // The page asks for lockdown while the app has Do Not Disturb access.
    public static void lockWithDoNotDisturbAccess(WebViewActivity activity) {
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        ((JsInterface) shadowOf(activity.webView).getJavascriptInterface("MercerMettlApp")).execute("lock", "");
    }

    // The last script that reached the test page.
    public static String lastMessage(WebViewActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no script has been evaluated in this web view.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
