package com.galvoto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lan.LanPrinter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity as Robolectric starts it, with its bridge called the way the page calls it. */
final class AppHarness {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ShadowWebView page;
    final PrinterJsBridge bridge;
    final String token, admin;
    /** Every script the app evaluated in the main WebView, in order. */
    final List<String> scripts = new ArrayList<>();
    private String last;

    AppHarness() {
        // The process-wide queue and log start anew, as in a new process.
        for (String name : new String[]{"sharedQueue", "sharedDiag", "eventSink"}) {
            setStatic(PrinterJsBridge.class, name, null);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = view(0);
        page = shadowOf(web);
        bridge = (PrinterJsBridge) page.getJavascriptInterface(PrinterJsBridge.JS_NAME);
        token = bridge.token();
        admin = bridge.adminToken();
    }

    static void setStatic(Class<?> c, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ione_printer_prefs", Context.MODE_PRIVATE);
    }

    /** The activity's content views: 0 the main WebView, 1 the renderer's once built. */
    WebView view(int i) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return i < content.getChildCount() ? (WebView) content.getChildAt(i) : null;
    }

    /** The WebView finishes loading url; the script injected then, or null. */
    String load(String url) {
        int before = scripts.size();
        page.performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(url);
        pump();
        return scripts.size() > before ? scripts.get(scripts.size() - 1) : null;
    }

    /** Runs the main looper's due tasks one by one, keeping each evaluated script. */
    void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String s = page.getLastEvaluatedJavascript();
        if (s != null && s != last) scripts.add(s);
        last = s;
    }

    /** Waits for a script that the page gets containing text. */
    String await(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (String s : scripts) if (s.contains(text)) return s;
            sleep(20);
        }
        throw new AssertionError("no script with " + text + " in " + scripts);
    }

    /** The reply the page gets for a reply id. */
    String reply(String id) {
        return await("__ionePrintCB(\"" + id + "\",");
    }

    /** Calls the bridge off the main thread, as the WebView does, while the main looper runs. */
    <T> T off(Callable<T> call) {
        Future<T> f = Executors.newSingleThreadExecutor().submit(call);
        while (!f.isDone()) {
            pump();
            sleep(10);
        }
        try {
            return f.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the job list holds the text. */
    String awaitJobs(String text) {
        long end = System.currentTimeMillis() + 20000;
        String jobs = "";
        while (System.currentTimeMillis() < end) {
            pump();
            jobs = bridge.listJobs(token);
            if (jobs.contains(text)) return jobs;
            sleep(20);
        }
        throw new AssertionError("no " + text + " in " + jobs);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A USB device with a printer-class interface and a bulk OUT endpoint. */
    static UsbDevice usbPrinter(int vid, int pid) {
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 0);
        conf.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + pid, vid, pid, 0, 0, 0, "Maker", "Receipt " + pid,
                "1.0", new UsbConfiguration[]{conf}, "SN", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN";
                    }
                });
    }

    static UsbManager usb() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    /** Keeps what reaches each USB device; the shadow's pipe needs a reader. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            drain(getOutgoingDataStream(), SENT);
            return claimed;
        }
    }

    static void drain(InputStream in, ByteArrayOutputStream to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[4096];
            try {
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (to) {
                        to.write(buf, 0, n);
                    }
                }
            } catch (IOException ignored) {
                // the writer went away
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** The stand-in LAN printer on a loopback address, its jobs kept in a new folder. */
    static final class FakePrinter extends LanPrinter {
        private final File dir;

        FakePrinter(String host, int port) throws IOException {
            this(host, port, Files.createTempDirectory("printer").toFile());
        }

        private FakePrinter(String host, int port, File dir) throws IOException {
            super(host, port, dir);
            this.dir = dir;
        }

        /** The jobs printed so far; a job's picture is drawn once its bytes are kept. */
        int jobs() {
            return dir.list((d, name) -> name.endsWith(".png")).length;
        }

        /** The first job's bytes, waiting for them. */
        byte[] print() throws IOException {
            long end = System.currentTimeMillis() + 20000;
            while (jobs() == 0) {
                if (System.currentTimeMillis() > end) throw new AssertionError("nothing printed");
                sleep(20);
            }
            return Files.readAllBytes(new File(dir, "job-1.bin").toPath());
        }
    }
}
