/*
 * Covers the page-facing bridge calls: the web log and the rotating DiagLog file, opening printer
 * setup, toasts, and what happens when a WebView renderer process is lost. Each test starts a
 * fresh AppHarness and calls app.pump so posted main-thread work runs before its asserts.
 */
package com.galvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void pageLogLinesAndTheLogFileAcrossRestarts() throws Exception {
        AppHarness app = new AppHarness();
        String x300 = new String(new char[300]).replace('\0', 'x');
        // A logged line has its newline turned into a space, is cut to 300 characters and is
        // prefixed with " web: ". getLog needs the admin key and gives the token an empty string.
        app.bridge.log(app.token, "hello\nworld");
        app.bridge.log(app.token, x300 + "yyy");
        String log = app.bridge.getLog(app.admin);
        assertTrue(log.contains(" web: hello world\n"));
        assertTrue(log.contains(" web: " + x300 + "\n"));
        assertEquals("", app.bridge.getLog(app.token));

        File file = new File(app.activity.getFilesDir(), "test.log");
        PrinterJsBridge.DiagLog diag = new PrinterJsBridge.DiagLog(file);
        for (int i = 0; i < 210; i++) diag.add("line " + i);
        diag.flush();
        assertEquals(200, Files.readAllLines(new File(file.getPath() + ".1").toPath()).size());
        assertEquals(10, Files.readAllLines(file.toPath()).size());
        PrinterJsBridge.DiagLog reopened = new PrinterJsBridge.DiagLog(file);
        reopened.flush();
        assertTrue(reopened.dump().contains(" line 0\n"));
        assertTrue(reopened.dump().endsWith(" line 209\n"));
    }

    @Test
    public void openPrinterSetupAndToast() {
        AppHarness app = new AppHarness();
        // A wrong key leaves the local start page loaded, and the token loads it with printer=1.
        app.bridge.openPrinterSetup("wrong");
        app.pump();
        assertEquals("https://localhost/", app.page.getLastLoadedUrl());
        app.bridge.openPrinterSetup(app.token);
        app.pump();
        assertEquals("https://localhost/index.html?printer=1", app.page.getLastLoadedUrl());

        int shown = ShadowToast.shownToastCount();
        // An empty text shows no toast.
        app.bridge.toast(app.token, "");
        app.pump();
        assertEquals(shown, ShadowToast.shownToastCount());
        app.bridge.toast(app.token, "تمت الطباعة");
        app.pump();
        assertEquals("تمت الطباعة", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLostRendererFailsItsPrintAndALostMainRendererRecreates() throws Exception {
        AppHarness app = new AppHarness();
        assertTrue(app.bridge.savePrinters(app.admin, "[{\"target\":\"net:127.0.0.2:9100\"}]"));
        // printPage renders in a second WebView. When that renderer is reported gone, the callback
        // fails with a render: message, a failed render event is sent, and the URL appears once in
        // takeRenderFailures, which empties on read. No job is left behind.
        app.bridge.printPage(app.token, "https://cafe-1.galvoto.com/printview?doctype=POS%20Invoice&name=A", "POS Invoice", "A", "g1");
        WebView view = PrintTest.renderStarted(app, null);
        assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
        assertTrue(app.reply("g1").contains(",false,\"render:توقف محرك رسم الفاتورة فجأة — أعد الطباعة\""));
        app.await("{\"type\":\"render\",\"status\":\"failed\",\"error\":\"توقف محرك رسم الفاتورة فجأة\"}");
        JSONArray fails = new JSONArray(app.bridge.takeRenderFailures(app.token));
        assertEquals(1, fails.length());
        assertEquals("https://cafe-1.galvoto.com/printview?doctype=POS%20Invoice&name=A", fails.getJSONObject(0).getString("url"));
        assertEquals("[]", app.bridge.takeRenderFailures(app.token));
        assertEquals("[]", app.bridge.listJobs(app.token));

        // Losing the main page's renderer recreates the activity, so the controller then holds a
        // different instance.
        assertTrue(app.page.getWebViewClient().onRenderProcessGone(app.web, null));
        app.pump();
        assertNotSame(app.activity, app.controller.get());
    }
}
