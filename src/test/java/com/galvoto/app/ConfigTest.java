/*
 * Exercises the bridge's configuration calls: pinning the site name, saving and normalising the
 * printer list, settings defaults and migration, clearing config, and the static target validator.
 * Each test builds a fresh AppHarness and calls the bridge with either app.admin or app.token. In
 * every write case shown, only the admin value is accepted, while reads take the token. A refused
 * write returns false and leaves the stored value as it was, and a read with a wrong key returns
 * an empty array.
 */
package com.galvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void setSiteSavesAndRepinsThePosOrigin() {
        AppHarness app = new AppHarness();
        // The padded, mixed-case name comes back trimmed and lower-cased, and app.off passes the
        // call's boolean result through to the assert.
        assertTrue(app.off(() -> app.bridge.setSite(app.admin, " Cafe-1 ")));
        assertEquals("cafe-1", app.bridge.site());
        // After the site change, the site's own origin gets a non-null injected script that sets
        // the token first and then the init hook, while the local page gets the admin key instead,
        // so each value reaches only its own origin.
        String pos = app.load("https://cafe-1.galvoto.com/");
        assertNotNull(pos);
        assertTrue(pos.startsWith("window.__ioneToken=\"" + app.token + "\";window.__ioneInit="));
        assertTrue(app.load("https://localhost/").contains("window.__ioneAdmin=\"" + app.admin + "\""));

        // Each of these is refused: a name with a leading or trailing hyphen, a name containing a
        // dot, and a valid name sent with the token instead of the admin key. None of them changes
        // the stored site.
        assertFalse(app.bridge.setSite(app.admin, "-bad-"));
        assertFalse(app.bridge.setSite(app.admin, "a.b"));
        assertFalse(app.bridge.setSite(app.token, "other"));
        assertEquals("cafe-1", app.bridge.site());
    }

    @Test
    public void savePrintersNormalisesAndRefusesAnInvalidList() throws Exception {
        AppHarness app = new AppHarness();
        // The first entry keeps its known fields in a fixed order, its cutMode 9 is read back as
        // 5, and the unknown key x is dropped. The second entry has an unknown role, a width of
        // 100 dots, cutMode 0 and no cut flag, and reads back as cashier, 576 dots, cutMode 1 and
        // cut true.
        String list = "[{\"role\":\"kitchen\",\"target\":\"net:192.168.1.50:9100\",\"dots\":384,\"cut\":false,\"cutMode\":9,\"name\":\"K\",\"x\":1},"
                + "{\"role\":\"boss\",\"target\":\"usb:1208:514\",\"dots\":100,\"cutMode\":0}]";
        assertTrue(app.bridge.savePrinters(app.admin, list));
        JSONArray saved = new JSONArray(app.bridge.loadPrinters(app.token));
        JSONObject k = saved.getJSONObject(0), c = saved.getJSONObject(1);
        assertEquals("{\"role\":\"kitchen\",\"target\":\"net:192.168.1.50:9100\",\"dots\":384,\"cut\":false,\"cutMode\":5,\"name\":\"K\"}", k.toString());
        assertEquals("cashier", c.getString("role"));
        assertEquals(576, c.getInt("dots"));
        assertEquals(1, c.getInt("cutMode"));
        assertTrue(c.getBoolean("cut"));

        // The whole list is refused when any one entry has a rejected target, here a public
        // address. The token is refused even for an empty list. The following asserts confirm the
        // earlier list is untouched and that a wrong key reads as an empty array.
        assertFalse(app.bridge.savePrinters(app.admin, "[{\"target\":\"usb:1:2\"},{\"target\":\"net:8.8.8.8:9100\"}]"));
        assertFalse(app.bridge.savePrinters(app.token, "[]"));
        assertEquals(saved.toString(), app.bridge.loadPrinters(app.token));
        assertEquals("[]", app.bridge.loadPrinters("wrong"));
    }

    @Test
    public void settingsDefaultsMigrationAndClear() throws Exception {
        AppHarness app = new AppHarness();
        // With nothing stored, settings default to version 2 with kitchenCopy off and two doctype
        // lists.
        JSONObject d = new JSONObject(app.bridge.loadSettings(app.token));
        assertEquals(2, d.getInt("v"));
        assertFalse(d.getBoolean("kitchenCopy"));
        assertEquals("[\"POS Invoice\",\"URY KOT\"]", d.getJSONArray("interceptDoctypes").toString());
        assertEquals("[\"URY KOT\"]", d.getJSONArray("kotDoctypes").toString());

        // A blob written straight to preferences without a v field is treated as old: loading sets
        // v to 2 and resets kitchenCopy to false, but keeps other keys such as kotDoctypes.
        AppHarness.prefs().edit().putString("settings", "{\"kitchenCopy\":true,\"kotDoctypes\":[\"A\"]}").commit();
        JSONObject m = new JSONObject(app.bridge.loadSettings(app.token));
        assertFalse(m.getBoolean("kitchenCopy"));
        assertEquals(2, m.getInt("v"));
        assertEquals("[\"A\"]", m.getJSONArray("kotDoctypes").toString());

        // A value saved through the bridge reads back unchanged, so the migration above does not
        // undo it.
        assertTrue(app.bridge.saveSettings(app.admin, "{\"kitchenCopy\":true}"));
        assertTrue(new JSONObject(app.bridge.loadSettings(app.token)).getBoolean("kitchenCopy"));
        assertFalse(app.bridge.saveSettings(app.token, "{}"));

        // clearConfig with admin empties the printers and restores default settings, but the site
        // survives, and the token cannot clear anything.
        assertTrue(app.off(() -> app.bridge.setSite(app.admin, "cafe-1")));
        assertTrue(app.bridge.savePrinters(app.admin, "[{\"target\":\"usb:1:2\"}]"));
        assertFalse(app.bridge.clearConfig(app.token));
        assertTrue(app.bridge.clearConfig(app.admin));
        assertEquals("[]", app.bridge.loadPrinters(app.token));
        assertFalse(new JSONObject(app.bridge.loadSettings(app.token)).getBoolean("kitchenCopy"));
        assertEquals("cafe-1", app.bridge.site());
    }

    @Test
    public void validTargetRules() {
        // In these cases, net targets need a dotted IPv4 address in the private, loopback or
        // link-local ranges, so 172.32 and a public address fail. They also need a port from the
        // accepted set: 80, a non-number or a missing port all fail. usb needs two numbers, and
        // 123456 is too large. bt needs six hex pairs in either case, and any other scheme or null
        // is false.
        assertTrue(PrinterJsBridge.validTarget("net:192.168.1.50:9100"));
        assertTrue(PrinterJsBridge.validTarget("net:10.0.0.2:9102"));
        assertTrue(PrinterJsBridge.validTarget("net:172.31.255.1:9101"));
        assertTrue(PrinterJsBridge.validTarget("net:127.0.0.1:9100"));
        assertTrue(PrinterJsBridge.validTarget("net:169.254.3.4:9100"));
        assertFalse(PrinterJsBridge.validTarget("net:172.32.0.1:9100"));
        assertFalse(PrinterJsBridge.validTarget("net:8.8.8.8:9100"));
        assertFalse(PrinterJsBridge.validTarget("net:192.168.1.256:9100"));
        assertFalse(PrinterJsBridge.validTarget("net:printer.local:9100"));
        assertFalse(PrinterJsBridge.validTarget("net:192.168.1.50:80"));
        assertFalse(PrinterJsBridge.validTarget("net:192.168.1.50:x"));
        assertFalse(PrinterJsBridge.validTarget("net:192.168.1.50"));
        assertTrue(PrinterJsBridge.validTarget("usb:1208:514"));
        assertFalse(PrinterJsBridge.validTarget("usb:1208:123456"));
        assertFalse(PrinterJsBridge.validTarget("usb:a:b"));
        assertTrue(PrinterJsBridge.validTarget("bt:00:11:22:AA:bb:cc"));
        assertFalse(PrinterJsBridge.validTarget("bt:00:11:22:33:44"));
        assertFalse(PrinterJsBridge.validTarget("lpt:1"));
        assertFalse(PrinterJsBridge.validTarget(null));
    }
}
