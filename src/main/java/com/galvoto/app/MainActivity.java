package com.galvoto.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the POS WebView and exposes the native printer bridge to it.
 *
 * The bridge script is injected only for the local origin and the
 * cashier-entered POS subdomain. Where document-start scripts are supported
 * they are used; otherwise the script is injected in onPageFinished and
 * doUpdateVisitedHistory.
 */
public class MainActivity extends BridgeActivity {

    private PrinterJsBridge printerBridge;
    private ReceiptRenderer renderer;

    /** The POS subdomain whose document-start script is currently registered. */
    private String posSite = null;
    /** True once WebViewCompat.addDocumentStartJavaScript succeeded and the
     *  bridge is going to be picked up automatically on every document start.
     *  When FALSE, we fall back to injecting from onPageFinished /
     *  doUpdateVisitedHistory below. */
    private boolean docStart = false;
    /** Document-start script registrations; the POS one is removed and
     *  re-registered only when the POS subdomain changes. */
    private ScriptHandler localScript;
    private ScriptHandler posScript;

    /** Bridge scripts built on each setup: one for the local origin (with the
     *  admin token) and one for the POS subdomain. */
    private volatile String localJs = "";
    private volatile String posJs = "";
    /** POS subdomain used by the fallback inject() URL check. */
    private volatile String siteNow = "";

    /** Cached contents of the ione-bridge.js asset. */
    private static volatile String bridgeJs;

    /** Last USB attach prompt (device + time) so replugging the same printer
     *  doesn't prompt again right away. */
    private String lastUsbPrompt = "";
    private long lastUsbPromptAt = 0;

    /** Sticky "what happened with setupPrinting", exposed via a JS
     *  `__ioneInit` variable so it can be seen from the host browser via
     *  remote debugging. */
    private static String initState = "not-run";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupPrinting("onCreate");
        handleUsbAttached(getIntent());  // app opened by plugging a printer in
        startUsbWatcher();
        // Also re-apply once the WebView is live, from inside the WebView's
        // message loop.
        try {
            WebView wv = bridge.getWebView();
            // Posting defers the second setup until the WebView's message loop runs after
            // onCreate.
            if (wv != null) wv.post(() -> setupPrinting("post"));
        } catch (Throwable ignored) { }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);                // plugging while the app is OPEN
        handleUsbAttached(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupPrinting("onResume");  // re-registers the bridge idempotently
    }

    /** USB printer just plugged in → ask the user WHICH station this printer
     *  feeds (cashier or kitchen) and save it. Only one cashier printer is kept:
     *  any other printer on the cashier role is cleared. Already-configured
     *  printers are skipped, and the same printer can't re-prompt within 15s. */
    private void handleUsbAttached(Intent intent) {
        try {
            if (intent == null) return;
            if (!UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) return;
            final UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (dev == null || !PrinterCore.isPrinter(dev)) return;
            final int vid = dev.getVendorId(), pid = dev.getProductId();
            // getProductName can be null, so a fixed label is shown instead.
            final String name = dev.getProductName() != null ? dev.getProductName() : "طابعة USB";
            final String target = "usb:" + vid + ":" + pid;
            if (isConfigured(target)) return;                 // already on a station
            long now = System.currentTimeMillis();
            // The same attach can arrive through both onNewIntent and usbWatcher. The 15000 ms
            // window keeps it to one dialog: a repeat 10 s later is skipped, while one 16 s later
            // prompts again.
            if (target.equals(lastUsbPrompt) && (now - lastUsbPromptAt) < 15000) return;
            lastUsbPrompt = target; lastUsbPromptAt = now;
            runOnUiThread(() -> {
                try {
                    new AlertDialog.Builder(this)
                        .setTitle("تم توصيل طابعة")
                        .setMessage(name + "\n\nاختر وظيفتها في هذا الجهاز:")
                        .setPositiveButton("طابعة الكاشير", (d, w) -> assignUsb(vid, pid, name, "cashier"))
                        .setNeutralButton("طابعة المطبخ", (d, w) -> assignUsb(vid, pid, name, "kitchen"))
                        .setNegativeButton("تجاهل", null)
                        .setCancelable(true).show();
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }

    /** Save the printer for `role`, replacing any entry for the same device and,
     *  for the cashier role, any other cashier printer. Stores 80 mm defaults
     *  and the device name. */
    private void assignUsb(int vid, int pid, String name, String role) {
        try {
            String target = "usb:" + vid + ":" + pid;
            SharedPreferences sp = getSharedPreferences("ione_printer_prefs", MODE_PRIVATE);
            // Stored JSON that can't be parsed aborts the whole assignment, and nothing is
            // written.
            JSONArray arr = new JSONArray(sp.getString("printers", "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                boolean sameTarget = target.equals(o.optString("target"));
                boolean sameRole   = "cashier".equals(role) && "cashier".equals(o.optString("role"));
                // A kitchen assignment drops only the entry for the same device. A cashier
                // assignment also drops every other cashier. For example, with [A cashier, B
                // kitchen], assigning C as cashier gives [B kitchen, C cashier], and assigning B
                // as cashier gives [B cashier].
                if (!sameTarget && !sameRole) out.put(o);      // keep everything else
            }
            JSONObject o = new JSONObject();
            o.put("role", role); o.put("target", target);
            o.put("dots", 576); o.put("cut", true); o.put("cutMode", 1);
            o.put("name", name);
            out.put(o);
            // apply() writes asynchronously. isConfigured reads the in-memory preferences, so it
            // sees the new entry at once.
            sp.edit().putString("printers", out.toString()).apply();
            // Ask for USB access to the printer right away.
            PrinterCore.requestUsbPermission(this, vid, pid);
            Toast.makeText(this, "حُفظت كـ" + ("kitchen".equals(role) ? "طابعة المطبخ" : "طابعة الكاشير")
                + " (80 ملم — غيّر العرض من شاشة الطابعة إن لزم)", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) { }
    }

    private boolean usbWatcherOn = false;
    /** Watch for the printer being PLUGGED OR UNPLUGGED while the app is open.
     *  - plug (ATTACHED)  → prompt to assign a role (handleUsbAttached).
     *  - unplug (DETACHED) → if it was a configured printer, tell the user to
     *    re-plug it. */
    private final BroadcastReceiver usbWatcher = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            try {
                String a = intent.getAction();
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(a)) {
                    UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (d != null && isConfigured("usb:" + d.getVendorId() + ":" + d.getProductId())) {
                        Toast.makeText(MainActivity.this, "فُصلت طابعة USB — أعد توصيلها",
                            Toast.LENGTH_LONG).show();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(a)) {
                    handleUsbAttached(intent);
                }
            } catch (Exception ignored) { }
        }
    };

    /** Real-time USB plug/unplug (registered from onCreate until onDestroy). */
    private void startUsbWatcher() {
        // The flag stops a double registration. It also lets onDestroy skip unregistering, which
        // would throw for a receiver that was never registered.
        if (usbWatcherOn) return;
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // RECEIVER_NOT_EXPORTED is only available from API 33. Older versions use the
                // flagless overload.
                registerReceiver(usbWatcher, f, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(usbWatcher, f);
            }
            usbWatcherOn = true;
        } catch (Exception ignored) { }
    }

    @Override
    public void onDestroy() {
        try { if (usbWatcherOn) { unregisterReceiver(usbWatcher); usbWatcherOn = false; } } catch (Exception ignored) { }
        super.onDestroy();
    }

    /** Is this USB device already assigned to any station? */
    private boolean isConfigured(String target) {
        try {
            // A parse failure returns false, so the device counts as unconfigured and prompts.
            JSONArray arr = new JSONArray(getSharedPreferences("ione_printer_prefs", MODE_PRIVATE)
                .getString("printers", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                // optString gives "" for entries without a target, and "" never equals a
                // "usb:vid:pid" key.
                if (target.equals(arr.getJSONObject(i).optString("target"))) return true;
            }
        } catch (Exception ignored) { }
        return false;
    }

    // Requested on demand (via the bridge's btPermissionRequester), not at startup.
    private void askBluetooth() {
        try {
            // BLUETOOTH_CONNECT is a runtime permission only from API 31. Below that nothing is
            // requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, 7301);
            }
        } catch (Exception ignored) { }
    }

    /** Install (or re-install) the WebView's bridge on THIS Activity.
     *  Idempotent + error-isolated: any failure is caught and recorded.
     *  Sets the `__ioneInit` sticky string for debugging from a host browser. */
    private synchronized void setupPrinting(String reason) {
        try {
            if (bridge == null) { initState = reason + ":no-bridge"; return; }
            WebView web = bridge.getWebView();
            if (web == null)    { initState = reason + ":no-webview"; return; }

            // The bridge, renderer and listener are built once per activity instance. A recreated
            // activity starts over with null fields.
            if (printerBridge == null) {
                printerBridge = new PrinterJsBridge(
                    getApplicationContext(),
                    (final String js) -> {
                        try { web.evaluateJavascript(js, null); }
                        catch (Exception ignored) { }
                    });
                renderer = new ReceiptRenderer(this);
                printerBridge.setRenderer(renderer);
                // Open the local printer settings page in this WebView.
                printerBridge.setupOpener = () -> { try {
                    web.loadUrl(LOCAL_ORIGIN + "/index.html?printer=1");
                } catch (Exception ignored) { } };
                // Grant Bluetooth permission on demand.
                printerBridge.btPermissionRequester = () -> askBluetooth();
                // Re-pin the POS sub-domain when the site changes.
                printerBridge.siteChanged = () -> setupPrinting("site");
                // If the WebView renderer dies, rebuild the activity.
                bridge.addWebViewListener(new WebViewListener() {
                    @Override
                    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                        try {
                            // Recreate is posted rather than run inside the callback. Returning
                            // true tells the WebView the app handled the lost renderer, so the app
                            // process is not killed.
                            web.post(MainActivity.this::recreate);
                        } catch (Exception ignored) { }
                        return true;
                    }
                });
            }

            // Re-adding under the same name replaces the earlier object. The interface shows up in
            // pages loaded after this call.
            web.addJavascriptInterface(printerBridge, PrinterJsBridge.JS_NAME);

            String site = printerBridge.site();
            // initState still holds the result of the previous setup, so the page sees that one
            // rather than this run's result. For example, the first onCreate run embeds "not-run",
            // and the later "post" run embeds "onCreate:ok:docstart".
            String init = "window.__ioneInit=" + jsStr(initState) + ";";
            localJs = "window.__ioneToken=" + jsStr(printerBridge.token())
                    + ";window.__ioneAdmin=" + jsStr(printerBridge.adminToken())
                    + ";" + init + bridgeJs();
            // Only the local origin gets __ioneAdmin. The POS page gets the plain token only.
            posJs    = "window.__ioneToken=" + jsStr(printerBridge.token())
                    + ";" + init + bridgeJs();
            siteNow = site;

            // The localhost registration is added once. The POS one is
            // replaced only when the subdomain actually changes, so repeated
            // setups don't stack handlers.
            try {
                if (WebViewFeature.isFeatureSupported
                        (WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    if (localScript == null) {
                        // Registered once per activity. The script keeps the localJs built at that
                        // moment, and later rebuilds of localJs reach only the fallback inject
                        // path.
                        localScript = WebViewCompat.addDocumentStartJavaScript
                            (web, localJs,
                             Collections.singleton(LOCAL_ORIGIN));
                    }
                    // posSite starts null, so the first call always enters here, even with an
                    // empty site. After that, only a changed subdomain re-registers.
                    if (!site.equals(posSite)) {
                        if (posScript != null) {
                            // The old handler is removed before the new one is added, so only one
                            // POS script is ever registered.
                            posScript.remove();
                            posScript = null;
                        }
                        // An empty site removes the old POS script and registers none.
                        if (!site.isEmpty()) {
                            posScript = WebViewCompat.addDocumentStartJavaScript
                                (web, posJs,
                                 Collections.singleton(posOrigin(site)));
                        }
                        posSite = site;
                    }
                    // Set only after both registrations got through. Any throw above leaves
                    // docStart false, and the fallback client is installed instead.
                    docStart = true;
                }
            } catch (Throwable ignored) { docStart = false; }

            // Old WebViews: legacy page-lifecycle injection.
            if (!docStart) {
                // The new client replaces the previous one on every non-docstart setup, so inject
                // handlers never pile up.
                bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                    @Override public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        inject(view, url);
                    }
                    @Override public void doUpdateVisitedHistory(WebView view, String url,
                                                                 boolean isReload) {
                        super.doUpdateVisitedHistory(view, url, isReload);
                        inject(view, url);
                    }
                });
            }
            // For example, "onResume:ok:fallback:no-site".
            initState = reason + ":ok:" + (docStart ? "docstart" : "fallback")
                + (site.isEmpty() ? ":no-site" : "");
        } catch (Throwable t) {
            initState = reason + ":error:" + t.getClass().getSimpleName();
        }
    }

    /** Render a string as a JS string literal (escape quotes, backslashes,
     *  newlines, '<') for embedding in the bridge preamble. */
    private static String jsStr(final String s) {
        // null becomes an empty JS string literal.
        if (s == null) return "\"\"";
        return "\"" + s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("<", "\\u003c") + "\"";
    }

    /** Reads ione-bridge.js from assets once and caches it. */
    private String bridgeJs() {
        // The cache is static and shared by recreated activities. Two threads racing here both
        // read the same asset, so either result is fine to keep.
        String s = bridgeJs;
        if (s != null) return s;
        // A failure here throws IllegalStateException. Inside setupPrinting that is caught and
        // recorded as ":error:IllegalStateException".
        try (InputStream in = getAssets().open("ione-bridge.js")) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
            byte[] buf = new byte[8 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            // Decoding happens only after the whole asset is read, so multi-byte UTF-8 characters
            // split across 8 KB reads stay intact.
            s = new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bridge JS asset is missing/corrupt — fail loudly.
            throw new IllegalStateException(
                "ione-bridge.js غير موجود في الحزمة", e);
        }
        bridgeJs = s;
        return s;
    }

    /** The galvoto.com POS origin for the cashier-entered sub-domain. */
    static String posOrigin(final String site) {
        return "https://" + site + ".galvoto.com";
    }

    static final int INJECT_NONE = 0, INJECT_POS = 1, INJECT_LOCAL = 2;

    /**
     * Decide which bridge (if any) to inject for a given page URL. EXACT scheme
     * "https" + host-EQUALS (never contains/endsWith — those match
     * `localhost.evil.com` / `pos.galvoto.com.evil.com`), default port only.
     * Returns INJECT_POS only for the entered POS sub-domain,
     * INJECT_LOCAL for the localhost origin, otherwise INJECT_NONE.
     */
    static int injectKind(final String url, final String site) {
        if (url == null) return INJECT_NONE;
        try {
            // A malformed URL throws URISyntaxException, which the catch turns into INJECT_NONE.
            final URI u = new URI(url);
            if (!"https".equalsIgnoreCase(u.getScheme())) return INJECT_NONE;
            if (u.getPort() != -1 && u.getPort() != 443) return INJECT_NONE;
            final String h = u.getHost();
            if (h == null) return INJECT_NONE;
            // Locale.ROOT keeps the lowercasing independent of the device language, for example in
            // the Turkish dotted/dotless i case.
            final String host = h.toLowerCase(Locale.ROOT);
            if (host.equals("localhost")) return INJECT_LOCAL;
            // An empty or null site never yields INJECT_POS. With site "abc", only the host "abc"
            // plus the fixed suffix matches.
            if (site != null && !site.isEmpty() && host.equals(site + ".galvoto.com")) {
                return INJECT_POS;
            }
            return INJECT_NONE;
        } catch (Exception e) { return INJECT_NONE; }
    }

    /** Legacy inject for WebViews without document-start scripts. Uses the
     *  same URL decision as the `addDocumentStartJavaScript` rules. */
    private void inject(final WebView web, final String url) {
        try {
            final int kind = injectKind(url, siteNow);
            if (kind == INJECT_LOCAL)    web.evaluateJavascript(localJs, null);
            else if (kind == INJECT_POS) web.evaluateJavascript(posJs, null);
        } catch (Exception ignored) { }
    }

    /** Local origin serving the app's bundled pages. */
    static final String LOCAL_ORIGIN = "https://localhost";
}
