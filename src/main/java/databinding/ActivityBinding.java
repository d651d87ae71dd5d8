/*
 * Plain holder of activity_web_view's views, filled once through the constructor and never
 * reassigned. rootView and drawerLayout are separate DrawerLayout fields. The pop-up tab is
 * layoutNewTab with its own newTabWebView and close control, beside the main CustomWebView.
 */
package databinding;

import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evtevio.mercermettl.ui.view.CustomWebView;
import com.google.android.material.navigation.NavigationView;

// The views of activity_web_view.
public final class ActivityBinding {
    public final DrawerLayout rootView;
    public final Button backButton;
    public final DrawerLayout drawerLayout;
    /**
     * Container of the pop-up tab; PopupActionListener sets it to GONE to close it.
     */
    public final RelativeLayout layoutNewTab;
    public final FrameLayout layoutWebView;
    public final LinearLayout navToolbar;
    public final NavigationView navView;
    /**
     * The pop-up's web view, blanked with about:blank when the pop-up closes.
     */
    public final WebView newTabWebView;
    public final AppCompatTextView newTabWebViewClose;
    public final AppCompatButton popUpDialog;
    public final AppCompatButton sideBar;
    public final CustomWebView webView;

    /**
     * Every argument is stored as given, so each view must be present in the layout passed in.
     */
    public ActivityBinding(DrawerLayout rootView, Button backButton, DrawerLayout drawerLayout,
                           RelativeLayout layoutNewTab, FrameLayout layoutWebView, LinearLayout navToolbar,
                           NavigationView navView, WebView newTabWebView, AppCompatTextView newTabWebViewClose,
                           AppCompatButton popUpDialog, AppCompatButton sideBar, CustomWebView webView) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.drawerLayout = drawerLayout;
        this.layoutNewTab = layoutNewTab;
        this.layoutWebView = layoutWebView;
        this.navToolbar = navToolbar;
        this.navView = navView;
        this.newTabWebView = newTabWebView;
        this.newTabWebViewClose = newTabWebViewClose;
        this.popUpDialog = popUpDialog;
        this.sideBar = sideBar;
        this.webView = webView;
    }
}
