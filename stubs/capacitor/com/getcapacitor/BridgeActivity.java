/*
 * Stand-in for Capacitor's BridgeActivity, not Capacitor itself: only what MainActivity uses.
 * It shows one WebView that opens the bundled local page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        bridge = new Bridge(web);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge));
        setContentView(web);
        web.loadUrl(Bridge.LOCAL_URL);
    }
}
