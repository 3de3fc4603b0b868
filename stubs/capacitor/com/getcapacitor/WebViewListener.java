/*
 * Stand-in for Capacitor's WebViewListener, not Capacitor itself: the one callback that
 * MainActivity overrides.
 */
package com.getcapacitor;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

public abstract class WebViewListener {

    /** True when the listener handled the lost renderer. */
    public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        return false;
    }
}
