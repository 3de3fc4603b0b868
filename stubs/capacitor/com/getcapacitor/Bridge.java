/*
 * Stand-in for Capacitor's Bridge, not Capacitor itself: holds the WebView, its client and
 * the listeners that MainActivity registers.
 */
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Bridge {

    /** The origin that serves the app's bundled pages from assets/public. */
    static final String LOCAL_URL = "https://localhost/";

    private final WebView webView;
    private final List<WebViewListener> listeners = new CopyOnWriteArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }

    List<WebViewListener> getWebViewListeners() {
        return listeners;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }
}
