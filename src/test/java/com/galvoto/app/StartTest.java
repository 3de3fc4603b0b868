/*
 * Robolectric tests of which pages get injected script and what that script holds. With the site
 * preference set to cafe-1, the bundled localhost page gets the token, the admin value, an init
 * assignment and then ione-bridge.js. The cafe-1 subdomain of galvoto.com gets the token and the
 * bridge file but no admin value, and other hosts get null. The second test pins
 * MainActivity.injectKind's rules and reaches the private jsStr by reflection.
 */
package com.galvoto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void injectsTheBridgeIntoTheLocalAndPosOriginsOnly() throws Exception {
        // The site is stored before the harness is built, because the POS checks below accept
        // cafe-1.galvoto.com and refuse cafe-2; commit() writes it at once.
        AppHarness.prefs().edit().putString("site", "cafe-1").commit();
        AppHarness app = new AppHarness();
        assertNotNull(app.bridge);
        // The path is relative to the test run's working directory, and every injected script must
        // end with this file's exact text.
        String bridgeJs = new String(Files.readAllBytes(Paths.get("src/main/assets/ione-bridge.js")), StandardCharsets.UTF_8);

        String local = app.load("https://localhost/");
        assertTrue(local.startsWith("window.__ioneToken=\"" + app.token + "\";window.__ioneAdmin=\"" + app.admin + "\""));
        assertTrue(local.contains("window.__ioneInit=") && local.endsWith(bridgeJs));

        String pos = app.load("https://cafe-1.galvoto.com/app/pos");
        assertTrue(pos.startsWith("window.__ioneToken=\"" + app.token + "\";") && pos.endsWith(bridgeJs));
        // Only the text before the bridge file is searched, so words inside ione-bridge.js cannot
        // change the result.
        assertFalse(pos.substring(0, pos.length() - bridgeJs.length()).contains("__ioneAdmin"));

        // A host that only starts with the site's domain must still be refused.
        assertNull(app.load("https://x.galvoto.com.evil.com/"));
        assertNull(app.load("https://cafe-2.galvoto.com/"));
    }

    @Test
    public void injectKindAndJsStrRules() throws Exception {
        assertEquals(MainActivity.INJECT_LOCAL, MainActivity.injectKind("https://LOCALHOST/index.html", "a"));
        // An explicit 443 is the https default, so it still counts as local, while 8443 does not.
        assertEquals(MainActivity.INJECT_LOCAL, MainActivity.injectKind("https://localhost:443/", ""));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("http://localhost/", "a"));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("https://localhost:8443/", "a"));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("https://localhost.evil.com/", "a"));
        assertEquals(MainActivity.INJECT_POS, MainActivity.injectKind("https://a.galvoto.com/x?y=1", "a"));
        // Only one label may sit before galvoto.com, and it must equal the site argument, so an
        // empty label is refused even when the site is empty.
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("https://b.a.galvoto.com/", "a"));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("https://.galvoto.com/", ""));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind("not a url", "a"));
        assertEquals(MainActivity.INJECT_NONE, MainActivity.injectKind(null, "a"));

        Method jsStr = MainActivity.class.getDeclaredMethod("jsStr", String.class);
        jsStr.setAccessible(true);
        assertEquals("\"\"", jsStr.invoke(null, (Object) null));
        assertEquals("\"a\\\\b\\\"c\\nd\\re\\u003c/script>\"", jsStr.invoke(null, "a\\b\"c\nd\re</script>"));
    }
}
