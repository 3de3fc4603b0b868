package com.galvoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in its host, Robolectric, as Android would, and prints what it shows.
 * Not a test: run with {@code mvn -q test -Dtest=AppLauncher -Djs.tests.skip=true}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView page = shadowOf(web);
        // The host's part: the page the app opened finishes loading.
        page.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(page.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        PrinterJsBridge bridge = (PrinterJsBridge) page.getJavascriptInterface(PrinterJsBridge.JS_NAME);
        System.out.println("loaded:  " + page.getLastLoadedUrl());
        System.out.println("version: " + bridge.version());
        System.out.println("script:  " + page.getLastEvaluatedJavascript().split("\n", 2)[0]);
    }
}
