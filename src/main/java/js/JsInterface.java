/*
 * Single entry point of the page-to-app bridge: the page calls execute with an action name and a
 * data string and always gets a String back. Queries and secure mode run at once; lock, unlock,
 * capture consent and screen images are posted to the UI thread and handled by perform. Failures
 * at either stage go to reportFunctionCallError.
 */
package js;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.MediaProjectionManager;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.evtevio.mercermettl.ui.activity.BaseTestActivity;
import com.evtevio.mercermettl.ui.activity.MettlPermissionActivity;
import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import java.io.ByteArrayOutputStream;

// The object that the test page calls as MercerMettlApp.
public class JsInterface {
    /**
     * Host operations the bridge needs; each matches a BaseTestActivity method of the same
     * signature.
     */
    public interface Listener {
        void setLockState(BaseTestActivity.LockMode lockMode);

        void setLockStep(int step);

        void setSecure(boolean secure);

        int getWindowFlags();

        boolean isNotificationPolicyGranted();

        void sendScreenImage(String image);
    }

    private final WebViewActivity activity;

    public JsInterface(WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Called on a WebView background thread, which is why the four UI-changing actions are posted
     * with runOnUiThread.
     */
    @JavascriptInterface
    public String execute(String action, String data) {
        try {
            switch (action) {
                case "windowFlags":
                    return String.valueOf(activity.getWindowFlags());
                case "notificationPolicy":
                    return String.valueOf(activity.isNotificationPolicyGranted());
                case "secure":
                    // parseBoolean is true only for "true", ignoring case, so null or any other
                    // data turns secure mode off.
                    activity.setSecure(Boolean.parseBoolean(data));
                    return "";
                case "lock":
                case "unlock":
                case "screenPermission":
                case "screenImage":
                    // These return "" before the work runs; an exception inside can no longer
                    // reach the outer catch, so the lambda reports it itself.
                    activity.runOnUiThread(() -> {
                        try {
                            perform(action);
                        } catch (Exception e) {
                            WebViewActivity.reportFunctionCallError(activity, action, data, e.getMessage());
                        }
                    });
                    return "";
                default:
                    // E.g. ("fly", "high") lands in the catch below with the message "unknown
                    // action". A null action throws NullPointerException at the switch and is
                    // reported the same way.
                    throw new IllegalArgumentException("unknown action");
            }
        } catch (Exception e) {
            WebViewActivity.reportFunctionCallError(activity, action, data, e.getMessage());
            return "";
        }
    }

    private void perform(String action) {
        switch (action) {
            case "lock":
                lock();
                break;
            case "unlock":
                activity.setLockState(BaseTestActivity.LockMode.UNLOCK);
                break;
            case "screenPermission":
                MediaProjectionManager manager =
                        (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                activity.screenCaptureLauncher.launch(manager.createScreenCaptureIntent());
                break;
            default:
                // Without a capture grant an empty string is sent instead of an image.
                activity.sendScreenImage(activity.screenCapture == null ? "" : screenImage());
        }
    }

    // Do Not Disturb access first, then the pin.
    private void lock() {
        if (activity.pendingLock) {
            return;
        }
        if (activity.isNotificationPolicyGranted()) {
            activity.setLockStep(2);
        } else {
            // Marked before launching, so a second lock arriving before the answer is ignored.
            activity.pendingLock = true;
            activity.settingsLauncher.launch(MettlPermissionActivity.Action.NOTIFICATION_POLICY);
        }
    }

    // The screen that shows the test page, as a JPEG data URL.
    private String screenImage() {
        View view = activity.webView.getRootView();
        // The pixels come from drawing the root view into a bitmap of its size; the capture grant
        // only gates the call. A zero width or height makes createBitmap throw, which the
        // runOnUiThread lambda reports.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG quality 80, and NO_WRAP keeps the Base64 text on one line for the data URL.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
