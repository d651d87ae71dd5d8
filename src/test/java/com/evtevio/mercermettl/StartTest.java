/*
 * Checks that starting a session through AppDriver opens WebViewActivity on the given address,
 * with secure and keep-screen-on window flags and the page bridge registered. A second test checks
 * that the web client loads only addresses under the test's own site.
 */
package com.evtevio.mercermettl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startOpensTheTypedAddressInTheSecureWebView() {
        WebViewActivity activity = AppDriver.startTest("https://tests.example.org/t/42").get();
        assertEquals("https://tests.example.org/t/42", shadowOf(activity.webView).getLastLoadedUrl());
        int flags = activity.getWindow().getAttributes().flags;
        int wanted = WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with wanted checks that both flags are set while ignoring any other flags the
        // window carries.
        assertEquals(wanted, flags & wanted);
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("MercerMettlApp"));
    }

    @Test
    public void onlyTheTestsOwnSiteLoadsInTheWebViewThatHoldsTheBridge() {
        WebViewActivity activity = AppDriver.startTest("https://tests.example.org/t/42").get();
        // A link to another host must not load, so the last loaded URL stays the test address. A
        // deeper path on the test's host must load in the same web view.
        activity.webClient.shouldOverrideUrlLoading(activity.webView, "https://elsewhere.example.net/");
        assertEquals("https://tests.example.org/t/42", shadowOf(activity.webView).getLastLoadedUrl());
        activity.webClient.shouldOverrideUrlLoading(activity.webView, "https://tests.example.org/t/42/q/2");
        assertEquals("https://tests.example.org/t/42/q/2", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
