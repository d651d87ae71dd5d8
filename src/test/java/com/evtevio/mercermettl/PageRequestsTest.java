/*
 * Robolectric tests of how WebViewActivity answers requests the loaded page makes: file uploads,
 * camera and microphone access, windows opened by script, and main-frame load errors. The tests
 * call the activity's chromeClient and webClient directly with hand-built WebView request objects.
 * They then act as the user, answering runtime permission prompts with answerPermissions and
 * returning results from started activities with receiveResult. Permissions granted or denied on
 * the application shadow persist across the steps of one test, so later requests in the same test
 * see the earlier changes.
 */
package com.evtevio.mercermettl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.evtevio.mercermettl.ui.activity.MainActivity;
import com.evtevio.mercermettl.ui.activity.MettlErrorActivity;
import com.evtevio.mercermettl.ui.activity.MettlPermissionActivity;
import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PageRequestsTest {
    private WebViewActivity activity;
    private ShadowActivity shadow;
    private ShadowApplication application;

    @Before
    public void openTest() {
        activity = AppDriver.startTest("https://tests.example.org/t/4").get();
        shadow = shadowOf(activity);
        application = shadowOf(activity.getApplication());
    }

    // Answers the app's last permission request as the user would.
    private void answerPermissions(int requestCode, boolean grant) {
        // Checks that the last prompt used the expected request code, then delivers an answer. To
        // grant, the permissions are granted on the application shadow and results stays all
        // zeros, which equals PERMISSION_GRANTED, so both the callback and later permission checks
        // agree. To deny, results is filled with PERMISSION_DENIED and the app's permission state
        // is left as it was.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) {
            application.grantPermissions(asked.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void fileUploadAsksForPermissionsThenOffersTheCameraBesideThePicker() {
        // A one-element array lets the lambda store the URIs that the activity hands back to the
        // page.
        Uri[][] received = new Uri[1][];
        activity.chromeClient.onShowFileChooser(activity.webView, uris -> received[0] = uris,
                new WebChromeClient.FileChooserParams() {
                    public int getMode() { return MODE_OPEN; }
                    public String[] getAcceptTypes() { return new String[] {"image/*"}; }
                    public boolean isCaptureEnabled() { return false; }
                    public CharSequence getTitle() { return null; }
                    public String getFilenameHint() { return null; }
                    public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
                });
        // The chooser is not started until the permission prompt with code 5464 is answered.
        answerPermissions(5464, true);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Exactly one extra initial intent is expected, an image capture, so the camera is offered
        // beside the picker.
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) extra[0]).getAction());
        // A camera photo is saved to MediaStore and handed to the page.
        Uri saved = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The activity is expected to save the photo under this URI, so the stream registered for
        // it collects whatever bytes the activity writes.
        shadowOf(activity.getContentResolver()).registerOutputStream(saved, jpeg);
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // The 4x3 bitmap comes back in the "data" extra, which is where a camera capture returns
        // its thumbnail. The result is delivered against the chooser intent.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The page callback must receive exactly the saved URI, and the non-empty stream shows the
        // bitmap was written to it.
        assertArrayEquals(new Uri[] {saved}, received[0]);
        assertTrue(jpeg.size() > 0);
    }

    /**
     * A fake permission request that records in answer whether the client granted or denied it;
     * null means it has not been answered. grant ignores which resources were passed.
     */
    private static class PageRequest extends PermissionRequest {
        final String[] resources;
        String answer;

        PageRequest(String resource) { resources = new String[] {resource}; }
        public Uri getOrigin() { return Uri.parse("https://tests.example.org"); }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = "granted"; }
        public void deny() { answer = "denied"; }
    }

    @Test
    public void cameraAndMicrophoneRequestsFollowTheAppsPermissions() {
        // Step one: the camera is already granted, so a video request is granted at once, with no
        // prompt.
        application.grantPermissions(Manifest.permission.CAMERA);
        PageRequest held = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        activity.chromeClient.onPermissionRequest(held);
        assertEquals("granted", held.answer);

        // Step two: the microphone is not held, so the client prompts with code 3545 and grants
        // the page once the user allows.
        PageRequest asked = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        activity.chromeClient.onPermissionRequest(asked);
        answerPermissions(3545, true);
        assertEquals("granted", asked.answer);

        // Step three: the camera is revoked and the prompt is refused. The activity must then
        // start MettlPermissionActivity with REQUEST_PERMISSIONS. A RESULT_OK from that screen
        // finishes this activity and starts MainActivity.
        application.denyPermissions(Manifest.permission.CAMERA);
        activity.chromeClient.onPermissionRequest(new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        answerPermissions(3545, false);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MettlPermissionActivity.Action.REQUEST_PERMISSIONS, settings.getSerializableExtra("action"));
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newWindowOpensInThePopupAndItsCloseButtonOrATapBesideClosesIt() {
        // Runs the same flow twice, closing the popup once with its close button and once by
        // tapping layoutNewTab itself.
        for (View closer : new View[] {activity.binding.newTabWebViewClose, activity.binding.layoutNewTab}) {
            // A window that the page's script opens, with no tapped link behind it.
            WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
            boolean[] handed = new boolean[1];
            activity.chromeClient.onCreateWindow(activity.webView, false, false,
                    Message.obtain(new Handler(Looper.getMainLooper(), m -> handed[0] = true), 0, transport));
            // Idling delivers the sent message before handed is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(handed[0]);
            assertEquals(View.VISIBLE, activity.binding.layoutNewTab.getVisibility());
            WebView window = transport.getWebView();
            // The new window's own client is given a link. The activity must load that link in
            // newTabWebView rather than leaving it to the window.
            shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://help.example.org/");
            assertEquals("https://help.example.org/", shadowOf(activity.binding.newTabWebView).getLastLoadedUrl());
            closer.performClick();
            // Closing hides the popup and loads about:blank into newTabWebView, so the second pass
            // starts with nothing left from the first.
            assertEquals(View.GONE, activity.binding.layoutNewTab.getVisibility());
            assertEquals("about:blank", shadowOf(activity.binding.newTabWebView).getLastLoadedUrl());
        }
    }

    @Test
    public void mainPageLoadErrorShowsTheErrorScreenThenEndsTheTest() {
        // A failure on the main frame with a GET request. The headers are null, and only the frame
        // flag, the code and the description bear on the assertions.
        activity.webClient.onReceivedError(activity.webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://tests.example.org/t/4"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            // The error screen must show the title "Server not reachable" and a message built as
            // the description followed by "(error code N)", here with N = -2.
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        Intent error = shadow.getNextStartedActivityForResult().intent;
        MettlErrorActivity screen = Robolectric.buildActivity(MettlErrorActivity.class, error).setup().get();
        assertEquals("Server not reachable", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("net::ERR_NAME_NOT_RESOLVED (error code -2)",
                ((TextView) screen.findViewById(R.id.message)).getText().toString());
        // The error screen's positive button sets its result. Passing that result back finishes
        // the activity, ending the session.
        screen.findViewById(R.id.positive).performClick();
        shadow.receiveResult(error, shadowOf(screen).getResultCode(), null);
        assertTrue(activity.isFinishing());
    }
}
