/*
 * Robolectric tests of entering and leaving lock mode (screen pinning) in WebViewActivity, driven
 * through the JavaScript bridge object the activity registers on its web view. openTest gives each
 * test a fresh session and bridge. The tests call bridge.execute with a command name and read the
 * reply sent to the page through AppDriver.lastMessage. Screens that the activity starts for a
 * result, such as the explanation screen and the settings screen, are answered with receiveResult.
 * That call delivers the result to the activity as if the user had come back.
 */
package com.evtevio.mercermettl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.evtevio.mercermettl.ui.activity.MettlPermissionActivity;
import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import js.JsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class LockdownTest {
    private WebViewActivity activity;
    private ShadowActivity shadow;
    /**
     * The object registered on the web view under the page's interface name. Tests call its
     * execute method the same way page script would.
     */
    private JsInterface bridge;

    @Before
    public void openTest() {
        activity = AppDriver.startTest("https://tests.example.org/t/2").get();
        shadow = shadowOf(activity);
        bridge = (JsInterface) shadowOf(activity.webView).getJavascriptInterface("MercerMettlApp");
    }

    // Locks without Do Not Disturb access and answers the screen that explains it with the given button.
    private Intent lockAndAnswerExplanation(int button) {
        // Without Do Not Disturb access, "lock" does not pin at once. It starts
        // MettlPermissionActivity for a result, with action NOTIFICATION_POLICY.
        bridge.execute("lock", "");
        Intent explain = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MettlPermissionActivity.Action.NOTIFICATION_POLICY, explain.getSerializableExtra("action"));
        // The explanation screen is built from the exact intent the activity sent, so its extras
        // match. Clicking the button sets that screen's result code, which is passed back with the
        // same intent so the activity can match it to its pending request.
        MettlPermissionActivity screen = Robolectric.buildActivity(MettlPermissionActivity.class, explain).setup().get();
        screen.findViewById(button).performClick();
        shadow.receiveResult(explain, shadowOf(screen).getResultCode(), null);
        return explain;
    }

    @Test
    public void lockWithDoNotDisturbAccessPinsTheScreen() {
        AppDriver.lockWithDoNotDisturbAccess(activity);
        assertTrue(activity.isInLockMode());
        assertEquals("onMessageReceived('LOCKED' , '');", AppDriver.lastMessage(activity));
    }

    @Test
    public void lockWithoutAccessOpensTheSettingsThenPins() {
        lockAndAnswerExplanation(R.id.positive);
        // A positive answer only opens the system notification policy settings, so the screen is
        // not pinned yet.
        assertFalse(activity.isInLockMode());
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settings.getAction());
        // Returning from settings, even with RESULT_CANCELED, must pin the screen and report
        // LOCKED to the page.
        shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isInLockMode());
        assertEquals("onMessageReceived('LOCKED' , '');", AppDriver.lastMessage(activity));
    }

    @Test
    public void cancelOnTheExplanationEndsTheTest() {
        // A negative answer ends the whole session: the activity finishes with RESULT_CANCELED and
        // never enters lock mode.
        lockAndAnswerExplanation(R.id.negative);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertFalse(activity.isInLockMode());
    }

    @Test
    public void pageShowsInAnOverlayWhereOverlaysAreAllowed() {
        // With overlays reported as allowed, lock mode must add the activity's overlay to the
        // window manager. The second assertion shows that the overlay is the binding's root view.
        ShadowSettings.setCanDrawOverlays(true);
        AppDriver.lockWithDoNotDisturbAccess(activity);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(activity.overlay));
        assertEquals(activity.binding.rootView, activity.overlay);
    }

    @Test
    public void unpinnedByHandThenBackTellsThePage() {
        AppDriver.lockWithDoNotDisturbAccess(activity);
        // stopLockTask unpins without going through the app. The following back press is what must
        // make the activity send UNLOCKED_BY_USER to the page.
        activity.stopLockTask();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("onMessageReceived('UNLOCKED_BY_USER' , '');", AppDriver.lastMessage(activity));
    }

    @Test
    public void exitDialogYesLeavesLockdown() {
        AppDriver.lockWithDoNotDisturbAccess(activity);
        // This button opens an alert dialog. Its positive button leaves lockdown at once and
        // reports MMA_EXITED_LOCKDOWN_MODE. It then starts MettlPermissionActivity with
        // MANUAL_UNPIN, and a RESULT_OK from that screen finishes the activity.
        activity.binding.popUpDialog.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onMessageReceived('MMA_EXITED_LOCKDOWN_MODE' , '');", AppDriver.lastMessage(activity));
        assertFalse(activity.isInLockMode());
        Intent unpin = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MettlPermissionActivity.Action.MANUAL_UNPIN, unpin.getSerializableExtra("action"));
        shadow.receiveResult(unpin, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
