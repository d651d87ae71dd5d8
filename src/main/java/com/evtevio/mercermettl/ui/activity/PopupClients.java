/*
 * Fixed ClientProvider that hands WebViewSetup.setup the client pair given at construction and
 * does nothing after configuration.
 */
package com.evtevio.mercermettl.ui.activity;

import web.WebViewSetup;

// The clients of the pop-up web view.
public class PopupClients implements WebViewSetup.ClientProvider {
    private final WebViewActivity.WebClient webClient;
    private final WebViewActivity.ChromeClient chromeClient;

    public PopupClients(WebViewActivity.WebClient webClient, WebViewActivity.ChromeClient chromeClient) {
        this.webClient = webClient;
        this.chromeClient = chromeClient;
    }

    @Override
    public WebViewActivity.WebClient getWebClient() {
        return webClient;
    }

    @Override
    public WebViewActivity.ChromeClient getChromeClient() {
        return chromeClient;
    }

    /**
     * Nothing to do here; setup goes on to load its url, if any, once the clients are attached.
     */
    @Override
    public void onConfigured() {
    }
}
