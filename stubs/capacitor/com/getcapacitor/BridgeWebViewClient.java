/*
 * Stand-in for Capacitor's BridgeWebViewClient, not Capacitor itself: serves https://localhost/
 * from the assets folder public/ and passes a lost renderer to the bridge's listeners.
 */
package com.getcapacitor;

import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

public class BridgeWebViewClient extends WebViewClient {

    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        if (!"https".equals(url.getScheme()) || !"localhost".equals(url.getHost())) return null;
        String path = url.getPath() == null || url.getPath().equals("/") ? "/index.html" : url.getPath();
        if (path.contains("..")) return null;
        try {
            return new WebResourceResponse(mimeType(path), "UTF-8",
                view.getContext().getAssets().open("public" + path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only .html, .js and .css get their own type here, and all else is sent as
     * application/octet-stream, unlike Capacitor's local server, which guesses from a wider set of
     * file names.
     */
    private static String mimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".js")) return "application/javascript";
        if (path.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        boolean handled = false;
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            handled |= listener.onRenderProcessGone(view, detail);
        }
        return handled;
    }
}
