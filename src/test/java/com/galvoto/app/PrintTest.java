package com.galvoto.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    static final String CASHIER = "net:127.0.0.2:9100", KITCHEN = "net:127.0.0.3:9100";

    static String jobId(String reply) {
        Matcher m = Pattern.compile(",true,\"(\\d+)\"\\);$").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    static void save(AppHarness app, String... targets) {
        StringBuilder list = new StringBuilder("[");
        for (String t : targets) {
            String[] rt = t.split("=");
            list.append(list.length() > 1 ? "," : "").append("{\"role\":\"").append(rt[0]).append("\",\"target\":\"").append(rt[1]).append("\"}");
        }
        assertTrue(app.bridge.savePrinters(app.admin, list.append("]").toString()));
    }

    @Test
    public void printTextGoesToThePrinterItsDoctypeRoutesTo() throws Exception {
        try (AppHarness.FakePrinter cashier = new AppHarness.FakePrinter("127.0.0.2", 9100);
             AppHarness.FakePrinter kitchen = new AppHarness.FakePrinter("127.0.0.3", 9100)) {
            AppHarness app = new AppHarness();
            save(app, "cashier=" + CASHIER, "kitchen=" + KITCHEN);
            app.bridge.printText(app.token, "URY KOT", "T1", "[\"1 x Tea\"]", "k1");
            String id = jobId(app.reply("k1"));
            byte[] ticket = kitchen.print();
            app.bridge.printText(app.token, "POS Invoice", "INV-1", "[\"Total 5\"]", "c1");
            jobId(app.reply("c1"));
            byte[] invoice = cashier.print();
            assertEquals(0x1B, ticket[0]);
            assertEquals(0x40, ticket[1]);
            assertNotEquals(ticket.length, 0);
            assertEquals(1, kitchen.jobs());
            assertEquals(1, cashier.jobs());
            assertTrue(invoice[0] == 0x1B && invoice[1] == 0x40);
            app.await("__ioneEvent(" + id + ")");
            String jobs = app.awaitJobs("\"status\":\"done\"");
            assertTrue(jobs, jobs.contains("\"id\":\"" + id + "\",\"name\":\"T1 (نص بلا QR)\""));
        }
    }

    @Test
    public void aRefusedPrintFailsAndIsReprintedOrDismissed() throws Exception {
        AppHarness app = new AppHarness();
        String a = "net:127.0.0.9:9101", b = "net:127.0.0.9:9102";
        save(app, "cashier=" + a, "cashier=" + b);
        app.bridge.printText(app.token, "POS Invoice", "INV-2", "[\"x\"]", "f1");
        String id = jobId(app.reply("f1"));
        app.awaitJobs("\"target\":\"" + b + "\",\"status\":\"failed\"");
        app.awaitJobs("\"target\":\"" + a + "\",\"status\":\"failed\"");
        assertEquals(1, app.bridge.failedCount(app.token));
        assertFalse(app.bridge.reprint(app.token, "999", ""));
        try (AppHarness.FakePrinter back = new AppHarness.FakePrinter("127.0.0.9", 9101)) {
            assertTrue(app.bridge.reprint(app.token, id, a));
            back.print();
            app.awaitJobs("\"target\":\"" + a + "\",\"status\":\"done\"");
        }
        assertTrue(app.bridge.dismissTarget(app.token, id, b));
        assertFalse(app.bridge.dismissTarget(app.token, id, b));
        assertEquals(0, app.bridge.failedCount(app.token));
        assertTrue(app.bridge.dismissJob(app.token, id));
        assertEquals("[]", app.bridge.listJobs(app.token));
        assertEquals(0, new File(app.activity.getFilesDir(), "ione_printq").list().length);
    }

    @Test
    public void aJobCutOffWhileSendingComesBackUncertain() throws Exception {
        try (AppHarness.FakePrinter printer = new AppHarness.FakePrinter("127.0.0.2", 9100)) {
            AppHarness app = new AppHarness();
            save(app, "cashier=" + CASHIER);
            app.bridge.printText(app.token, "POS Invoice", "A", "[\"a\"]", "a");
            String a = jobId(app.reply("a"));
            app.bridge.printText(app.token, "POS Invoice", "B", "[\"b\"]", "b");
            String b = jobId(app.reply("b"));
            app.awaitJobs("\"status\":\"done\"");
            while (app.bridge.listJobs(app.token).contains("ing\"")) AppHarness.sleep(20);
            for (File f : new File(app.activity.getFilesDir(), "ione_printq").listFiles((d, n) -> n.endsWith(".json"))) {
                String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                Files.write(f.toPath(), json.replace("\"done\"", "\"sending\"").getBytes(StandardCharsets.UTF_8));
            }

            AppHarness restarted = new AppHarness();
            restarted.awaitJobs("uncertain");
            assertEquals(2, restarted.bridge.failedCount(restarted.token));
            assertFalse(restarted.bridge.reprint(restarted.token, a, ""));
            assertFalse(restarted.bridge.resolveJob(restarted.token, b, "maybe"));
            assertTrue(restarted.bridge.resolveJob(restarted.token, b, "done"));
            assertFalse(restarted.bridge.resolveJob(restarted.token, b, "done"));
            int before = printer.jobs();
            assertTrue(restarted.bridge.reprintUncertain(restarted.token, a, CASHIER));
            while (printer.jobs() == before) AppHarness.sleep(20);
            restarted.awaitJobs("done");
            assertEquals(0, restarted.bridge.failedCount(restarted.token));
        }
    }

    @Test
    public void printPageRendersOncePerWidthAndQueuesTheJob() throws Exception {
        try (AppHarness.FakePrinter printer = new AppHarness.FakePrinter("127.0.0.2", 9100)) {
            AppHarness app = new AppHarness();
            save(app, "cashier=" + CASHIER);
            String url = "https://cafe-1.galvoto.com/printview?doctype=POS%20Invoice&name=INV-9&trigger_print=1";

            app.bridge.printPage(app.token, url, "POS Invoice", "INV-9", "r1");
            WebView view = renderStarted(app, null);
            WebViewClient first = shadowOf(view).getWebViewClient();
            first.onPageFinished(view, "https://cafe-1.galvoto.com/login");
            assertTrue(app.reply("r1").contains(",false,\"render:"));
            assertEquals("[]", app.bridge.listJobs(app.token));

            app.bridge.printPage(app.token, url, "POS Invoice", "INV-9", "r2");
            renderStarted(app, first);
            assertEquals("https://cafe-1.galvoto.com/printview?doctype=POS%20Invoice&name=INV-9",
                    shadowOf(view).getLastLoadedUrl());
            shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
            shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("300");
            String id = jobId(app.reply("r2"));
            byte[] sent = printer.print();
            assertTrue(sent[0] == 0x1B && sent[1] == 0x40 && sent[5] == 0x1D && sent[6] == 0x76);
            assertTrue(app.awaitJobs("done").contains("\"id\":\"" + id + "\",\"name\":\"INV-9\""));
        }
    }

    /** Waits until the renderer's WebView loads with a client other than the given one. */
    static WebView renderStarted(AppHarness app, WebViewClient old) {
        for (int i = 0; i < 1000; i++) {
            app.pump();
            WebView v = app.view(1);
            if (v != null && shadowOf(v).getLastLoadedUrl() != null && shadowOf(v).getWebViewClient() != old) return v;
            AppHarness.sleep(10);
        }
        throw new AssertionError("no render started");
    }

    @Test
    public void testCutPrintsEveryCutMode() throws Exception {
        try (AppHarness.FakePrinter printer = new AppHarness.FakePrinter("127.0.0.4", 9100)) {
            AppHarness app = new AppHarness();
            app.bridge.testCut(app.admin, "net:127.0.0.4:9100", 384, "t1");
            jobId(app.reply("t1"));
            String sent = new String(printer.print(), StandardCharsets.ISO_8859_1);
            assertEquals(5, sent.split("\u001b@", -1).length - 1);
            assertTrue(sent.contains("\u001dVB\u0000") && sent.contains("\u001dVA\u0000") && sent.endsWith("\u001bi"));
            app.bridge.testCut(app.admin, "net:8.8.8.8:9100", 384, "t2");
            assertTrue(app.reply("t2").contains(",false,"));
            app.bridge.testCut(app.token, "net:127.0.0.4:9100", 384, "t3");
            assertEquals(1, printer.jobs());
        }
    }

    @Test
    public void routingUrlAndEscPosRules() throws Exception {
        AppHarness app = new AppHarness();
        save(app, "cashier=usb:1:1", "kitchen=usb:2:2");
        assertEquals("[usb:2:2]", targets(app.bridge.printersFor("URY KOT")));
        assertEquals("[usb:2:2]", targets(app.bridge.printersFor("ury kot")));
        assertEquals("[usb:2:2]", targets(app.bridge.printersFor(PrinterJsBridge.KITCHEN_SLIP)));
        assertEquals("[usb:1:1]", targets(app.bridge.printersFor("POS Invoice")));
        assertTrue(app.bridge.saveSettings(app.admin, "{\"kitchenCopy\":true,\"kotDoctypes\":[]}"));
        assertEquals("[usb:1:1, usb:2:2]", targets(app.bridge.printersFor("POS Invoice")));
        save(app, "cashier=usb:1:1");
        assertEquals("[usb:1:1]", targets(app.bridge.printersFor(PrinterJsBridge.KITCHEN_SLIP)));
        save(app, "kitchen=usb:2:2");
        assertTrue(app.bridge.saveSettings(app.admin, "{}"));
        assertEquals("[]", targets(app.bridge.printersFor("POS Invoice")));

        assertEquals("https://a/printview?doctype=X&name=Y", PrinterJsBridge.stripTrigger("https://a/printview?doctype=X&trigger_print=1&name=Y"));
        assertEquals("https://a/printview?doctype=X", PrinterJsBridge.stripTrigger("https://a/printview?doctype=X&trigger_print=1"));
        assertEquals("https://a/printview", PrinterJsBridge.stripTrigger("https://a/printview?trigger_print=1"));

        assertEquals("{\"kitchenCopy\":false,\"v\":2}", PrinterJsBridge.migrateSettings("{\"kitchenCopy\":true}"));
        assertEquals("{\"kitchenCopy\":true,\"v\":2}", PrinterJsBridge.migrateSettings("{\"kitchenCopy\":true,\"v\":2}"));
        assertEquals("not json", PrinterJsBridge.migrateSettings("not json"));

        String feed = "\u001bJx\n\n\n";
        assertEquals(feed, tail(false, 1));
        assertEquals("\u001dVB\u0000", tail(true, 1));
        assertEquals("\u001dVA\u0000", tail(true, 2));
        assertEquals(feed + "\u001dV\u0000", tail(true, 3));
        assertEquals(feed + "\u001dV\u0001", tail(true, 4));
        assertEquals(feed + "\u001bi", tail(true, 5));

        byte[] r = {0x10, 0x04, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0x10, 0x14, 0x10, 0x05};
        ReceiptRenderer.neutralizeRealtime(r);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0x00, 0x14, 0x10, 0x05}, r);

        Bitmap bmp = Bitmap.createBitmap(8, 100, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        assertSame(bmp, ReceiptRenderer.trimBottom(bmp));
        bmp.setPixel(3, 20, Color.BLACK);
        assertEquals(21 + ReceiptRenderer.TRAIL_ROWS, ReceiptRenderer.trimBottom(bmp).getHeight());
    }

    static String tail(boolean cut, int mode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReceiptRenderer.writeTail(out, cut, mode);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    static String targets(List<JSONObject> printers) {
        StringBuilder sb = new StringBuilder("[");
        for (JSONObject p : printers) sb.append(sb.length() > 1 ? ", " : "").append(p.optString("target"));
        return sb.append("]").toString();
    }
}
