/*
 * Subclass with no behaviour of its own; a tap beside the pop-up hides and blanks it just as
 * PopupActionListener does.
 */
package bridge;

import android.webkit.WebView;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

// Closes the pop-up web view on a tap beside it.
public class PopupDismissListener extends PopupActionListener {
    public PopupDismissListener(WebViewActivity activity, WebView webView) {
        super(activity, webView);
    }
}
