/*
 * Robolectric tests of the page bridge through the real start flow. Each test gets a fresh test
 * screen and its MercerMettlApp object, calls execute as the page would, and checks either the
 * script that reached the page or the window flags. The tests cover screen image gating, unknown
 * actions, secure mode and silence after destruction.
 */
package com.evtevio.mercermettl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import js.JsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;
    private JsInterface bridge;

    @Before
    public void openTest() {
        controller = AppDriver.startTest("https://tests.example.org/t/1");
        activity = controller.get();
        bridge = (JsInterface) shadowOf(activity.webView).getJavascriptInterface("MercerMettlApp");
    }

    /**
     * Before consent the empty image is answered with SCREEN_PERMISSION_REVOKE; after a RESULT_OK
     * consent the image arrives URL-encoded, so data:image/jpeg;base64, shows as
     * data%3Aimage%2Fjpeg%3Bbase64%2C.
     */
    @Test
    public void screenImageOnlyOnceScreenCaptureIsAllowed() {
        bridge.execute("screenImage", "");
        assertEquals("onMessageReceived('SCREEN_PERMISSION_REVOKE' , "
                + "'{\"type\":\"INVALID_SCREEN_IMAGE\",\"message\":\"Empty data url.\"}');", AppDriver.lastMessage(activity));

        bridge.execute("screenPermission", "");
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Feeding RESULT_OK through the shadow runs screenCaptureLauncher's callback, which stores
        // the data and reports success.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertEquals("onMessageReceived('SCREEN_PERMISSION_SUCCESS' , '');", AppDriver.lastMessage(activity));

        bridge.execute("screenImage", "");
        String message = AppDriver.lastMessage(activity);
        assertTrue(message, message.startsWith("onMessageReceived('SCREEN_IMAGE' , 'data%3Aimage%2Fjpeg%3Bbase64%2C"));
        // A length above 100 shows that image bytes follow the prefix.
        assertTrue(message, message.length() > 100);
    }

    @Test
    public void unknownActionIsReportedToThePage() {
        // execute answers "" even for an unknown action; the error goes to the page instead.
        assertEquals("", bridge.execute("fly", "high"));
        assertEquals("onMessageReceived('ERROR_ANDROID_FUNCTION_CALL' , 'function MercerMettlApp.execute(fly, high) "
                + "calling error[unknown action]');", AppDriver.lastMessage(activity));
    }

    @Test
    public void secureTurnsFlagSecureOffAndOn() {
        bridge.execute("secure", "false");
        // secure takes effect at once, so windowFlags reflects it without idling the looper.
        assertEquals(0, Integer.parseInt(bridge.execute("windowFlags", "")) & WindowManager.LayoutParams.FLAG_SECURE);
        bridge.execute("secure", "true");
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE,
                Integer.parseInt(bridge.execute("windowFlags", "")) & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void noScriptReachesADestroyedPage() {
        // The error report for fly is still waiting on the main looper when the activity is
        // destroyed, and once the looper is idled it must deliver no script.
        bridge.execute("fly", "");
        controller.pause().stop().destroy();
        assertNull(AppDriver.lastMessage(activity));
    }
}
