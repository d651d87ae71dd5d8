/*
 * WebView with only the two-argument constructor, which layout inflation calls with the XML
 * attributes.
 */
package com.evtevio.mercermettl.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// The test page's web view, inflated from activity_web_view.
public class CustomWebView extends WebView {
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
