/*
 * Click handler that hides the pop-up tab container and stops its web view.
 */
package bridge;

import android.view.View;
import android.webkit.WebView;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

// Closes the pop-up web view.
public class PopupActionListener implements View.OnClickListener {
    private final WebViewActivity activity;
    private final WebView webView;

    public PopupActionListener(WebViewActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onClick(View view) {
        activity.binding.layoutNewTab.setVisibility(View.GONE);
        webView.stopLoading();
        // Loading about:blank after stopLoading replaces the pop-up page, so the old page is gone
        // when the tab is shown again.
        webView.loadUrl("about:blank");
    }
}
