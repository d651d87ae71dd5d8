/*
 * setup turns on JavaScript, DOM storage, autoplay without a gesture and multiple windows,
 * attaches the provider's clients, calls onConfigured, then loads the url if one is given.
 * ChromeClientBase maps the page's camera and microphone requests to app permissions and grants at
 * once or asks the user.
 */
package web;

import android.Manifest;
import android.app.Activity;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import utils.PermissionUtils;

// Configures a web view for the test page and gives it its clients.
public final class WebViewSetup {

    public interface ClientProvider {
        WebClientBase getWebClient();

        ChromeClientBase getChromeClient();

        void onConfigured();
    }

    public static class WebClientBase extends WebViewClient {
    }

    // Grants the page's camera and microphone requests once the app holds the matching permissions.
    public static class ChromeClientBase extends WebChromeClient {
        public final Activity activity;
        /**
         * Latest page request and the permissions it mapped to; each new request overwrites both.
         */
        public PermissionRequest permissionRequest;
        public ArrayList<String> requestedPermissions = new ArrayList<>();

        public ChromeClientBase(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            ArrayList<String> permissions = new ArrayList<>();
            // Resources other than video and audio capture add no permission.
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    permissions.add(Manifest.permission.CAMERA);
                } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                }
            }
            permissionRequest = request;
            requestedPermissions = permissions;
            String[] array = permissions.toArray(new String[0]);
            // When every mapped permission is already held, the page's request is granted at once.
            if (PermissionUtils.hasPermissions(activity, array)) {
                request.grant(request.getResources());
            } else {
                // The activity's permission result callback receives 3545 as the request code; the
                // stored request stays unanswered here.
                ActivityCompat.requestPermissions(activity, array, 3545);
            }
        }
    }

    public static void setup(Activity activity, WebView webView, String url, ClientProvider provider) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows on, a page's window.open goes to the chrome client's
        // onCreateWindow instead of loading in place.
        settings.setSupportMultipleWindows(true);
        webView.setWebViewClient(provider.getWebClient());
        webView.setWebChromeClient(provider.getChromeClient());
        // onConfigured runs after both clients are attached and before any load starts.
        provider.onConfigured();
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
