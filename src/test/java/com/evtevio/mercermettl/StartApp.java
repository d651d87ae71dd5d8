/*
 * Opens WebViewActivity through AppDriver.startTest at the address in the "address" system
 * property, falling back to a default, and prints the URL its web view last loaded; it asserts
 * nothing.
 */
package com.evtevio.mercermettl;

import static org.robolectric.Shadows.shadowOf;

import com.evtevio.mercermettl.ui.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Starts the app under Robolectric: mvn test -Dtest=StartApp -Daddress=<test address>
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        WebViewActivity activity = AppDriver.startTest(System.getProperty("address", "https://example.org/")).get();
        System.out.println("Opened " + activity.getClass().getSimpleName()
                + ", its web view loaded " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
