/*
 * Drives the bridge's device calls against Robolectric shadows and local AppHarness.FakePrinter
 * sockets: LAN probe, identify and discover, checkAll, httpStatus, USB listing and permission, the
 * USB attach and detach flow, and Bluetooth. Asynchronous calls take a callback id last and answer
 * with a script that app.reply waits for. The tests match only the tail of that script: a success
 * flag, a detail string and, for discover, a host array. A finished print is confirmed by bytes
 * captured at the far end rather than by the reply alone.
 */
package com.galvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.UUID;

import lan.LanPrinter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow set on this class records bytes written to a USB connection into
 * RecordingUsbConnection.SENT, which the USB test page check reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingUsbConnection.class)
public class DeviceTest {

    @Test
    public void lanProbeIdentifyAndDiscover() throws Exception {
        // Only this loopback address and port have a listener, so a different port, a public
        // address or other hosts under the same prefix find nothing.
        try (AppHarness.FakePrinter printer = new AppHarness.FakePrinter("127.0.0.7", 9100)) {
            AppHarness app = new AppHarness();
            // Surrounding spaces in the host are tolerated, and a successful probe has an empty
            // detail.
            app.bridge.probe(app.admin, " 127.0.0.7 ", 9100, 1000, "p1");
            assertTrue(app.reply("p1").endsWith(",true,\"\");"));
            app.bridge.probe(app.admin, "127.0.0.7", 80, 1000, "p2");
            assertTrue(app.reply("p2").endsWith(",false,\"\");"));
            app.bridge.probe(app.admin, "8.8.8.8", 9100, 1000, "p3");
            assertTrue(app.reply("p3").endsWith(",false,\"\");"));
            // identify reports the fake's LanPrinter.MODEL string as its detail.
            app.bridge.identify(app.admin, "127.0.0.7", 1000, "i1");
            assertTrue(app.reply("i1").endsWith(",true,\"" + LanPrinter.MODEL + "\");"));
            // discover scans the three-octet prefix and lists only the hosts that answered, while
            // a public prefix fails outright.
            app.bridge.discover(app.admin, "127.0.0", 9100, 300, "d1");
            assertTrue(app.reply("d1").endsWith(",true,\"\",[\"127.0.0.7\"]);"));
            app.bridge.discover(app.admin, "8.8.8", 9100, 300, "d2");
            assertTrue(app.reply("d2").contains(",false,"));
            // A probe sent with the token gets no callback at all: after pumping, no script
            // mentions p4.
            app.bridge.probe(app.token, "127.0.0.7", 9100, 1000, "p4");
            app.pump();
            assertFalse(String.join("", app.scripts).contains("\"p4\""));
        }
    }

    @Test
    public void checkAllNamesThePrinterThatDoesNotAnswer() throws Exception {
        try (AppHarness.FakePrinter printer = new AppHarness.FakePrinter("127.0.0.7", 9101)) {
            AppHarness app = new AppHarness();
            // The token is enough for checkAll. It fails with no-printers when the list is empty,
            // and otherwise names the first saved host that does not answer, here the one without
            // a fake.
            app.bridge.checkAll(app.token, "c0");
            assertTrue(app.reply("c0").endsWith(",false,\"no-printers\");"));
            assertTrue(app.bridge.savePrinters(app.admin,
                    "[{\"target\":\"net:127.0.0.7:9101\"},{\"target\":\"net:127.0.0.8:9101\"}]"));
            app.bridge.checkAll(app.token, "c1");
            assertTrue(app.reply("c1").endsWith(",false,\"127.0.0.8\");"));
        }
    }

    @Test
    public void httpStatusRefusesOtherDomainsAndPlainHttp() {
        AppHarness app = new AppHarness();
        // A foreign host, plain http and a lookalike domain that only embeds the name as a
        // subdomain are all reported as failed with status 0.
        app.bridge.httpStatus(app.admin, "https://example.com/", "h1");
        assertTrue(app.reply("h1").endsWith(",false,\"0\");"));
        app.bridge.httpStatus(app.admin, "http://cafe-1.posvendor.example/", "h2");
        assertTrue(app.reply("h2").endsWith(",false,\"0\");"));
        app.bridge.httpStatus(app.admin, "https://posvendor.example.evil.com/", "h3");
        assertTrue(app.reply("h3").endsWith(",false,\"0\");"));
    }

    @Test
    public void usbListPermissionAndTestPage() throws Exception {
        AppHarness app = new AppHarness();
        // A device added without permission is listed with a usb:vendor:product target, the name
        // Receipt 514 and permission false, while the token gets an empty list.
        UsbDevice dev = AppHarness.usbPrinter(1208, 514);
        shadowOf(AppHarness.usb()).addOrUpdateUsbDevice(dev, false);
        JSONObject listed = new JSONArray(app.bridge.listUsb(app.admin)).getJSONObject(0);
        assertEquals("usb:1208:514", listed.getString("target"));
        assertEquals("Receipt 514", listed.getString("name"));
        assertFalse(listed.getBoolean("permission"));
        assertFalse(app.bridge.hasUsb(app.admin, 1208, 514));
        assertEquals("[]", app.bridge.listUsb(app.token));

        // Permission is granted only after the sleep, while the request is pending, and the reply
        // then succeeds and hasUsb turns true.
        app.bridge.requestUsb(app.admin, 1208, 514, "u1");
        AppHarness.sleep(700);
        shadowOf(AppHarness.usb()).addOrUpdateUsbDevice(dev, true);
        assertTrue(app.reply("u1").endsWith(",true,\"\");"));
        assertTrue(app.bridge.hasUsb(app.admin, 1208, 514));

        // The arguments are the target, 384 dots, cut on and cutMode 1. The reply carries a job
        // id, and after the job is done the captured bytes must start with ESC @ (0x1B 0x40), the
        // ESC/POS initialise command, and exceed 100 bytes.
        app.bridge.testPrint(app.admin, "usb:1208:514", 384, true, 1, "t1");
        PrintTest.jobId(app.reply("t1"));
        app.awaitJobs("done");
        byte[] sent;
        // SENT is copied under its own lock because the job may write to it from another thread.
        synchronized (AppHarness.RecordingUsbConnection.SENT) {
            sent = AppHarness.RecordingUsbConnection.SENT.toByteArray();
        }
        assertTrue(sent.length > 100 && sent[0] == 0x1B && sent[1] == 0x40);
    }

    @Test
    public void pluggingAPrinterInAsksItsStationOnce() throws Exception {
        AppHarness app = new AppHarness();
        UsbDevice dev = AppHarness.usbPrinter(1155, 22304);
        // The attach intent opens a role dialog. Its neutral button saves the device as a kitchen
        // printer with 576 dots, cut on, cutMode 1 and a name from the harness device. Attaching
        // the same device again shows no new dialog, so each printer is asked only once.
        Intent attach = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev);
        app.controller.newIntent(attach);
        app.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        app.pump();
        JSONObject saved = new JSONArray(app.bridge.loadPrinters(app.token)).getJSONObject(0);
        assertEquals("{\"role\":\"kitchen\",\"target\":\"usb:1155:22304\",\"dots\":576,\"cut\":true,\"cutMode\":1,\"name\":\"Receipt 22304\"}",
                saved.toString());
        app.controller.newIntent(attach);
        app.pump();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // Detaching a device that is not in the saved list shows no toast, while detaching the
        // saved one shows the Arabic detach toast.
        int toasts = ShadowToast.shownToastCount();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, AppHarness.usbPrinter(1, 2)));
        app.pump();
        assertEquals(toasts, ShadowToast.shownToastCount());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, dev));
        app.pump();
        assertEquals("فُصلت طابعة USB — أعد توصيلها", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothPermissionBondedDevicesAndTestPage() throws Exception {
        AppHarness app = new AppHarness();
        // Before BLUETOOTH_CONNECT is granted, hasBluetoothPermission is false,
        // requestBluetoothPermission asks the activity for exactly that permission, and
        // listBluetooth returns an empty array.
        assertFalse(app.bridge.hasBluetoothPermission(app.admin));
        app.bridge.requestBluetoothPermission(app.admin);
        app.pump();
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(app.activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("[]", app.bridge.listBluetooth(app.admin));

        // Once permission is granted, the adapter is enabled and one device is bonded, the listing
        // gives a bt: target built from the address, plus the name and address.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(app.bridge.hasBluetoothPermission(app.admin));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("BT Printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        assertEquals("[{\"target\":\"bt:00:11:22:AA:BB:CC\",\"name\":\"BT Printer\",\"address\":\"00:11:22:AA:BB:CC\"}]",
                app.bridge.listBluetooth(app.admin));

        // drain copies what the shadow socket's sink receives into sent. The print target is given
        // in lower case, so the address match must ignore case.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        AppHarness.drain(shadowOf(socket).getOutputStreamSink(), sent);
        app.bridge.testPrint(app.admin, "bt:00:11:22:aa:bb:cc", 384, false, 1, "b1");
        PrintTest.jobId(app.reply("b1"));
        app.awaitJobs("done");
        synchronized (sent) {
            byte[] b = sent.toByteArray();
            assertTrue(b.length > 100 && b[0] == 0x1B && b[1] == 0x40);
        }
    }
}
