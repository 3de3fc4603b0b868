/*
 * Gives a WebView page a JavaScript interface for receipt printers. Through it the page configures
 * printers and settings, prints rendered pages, text lines and test slips, manages queued jobs,
 * scans for network printers and reads a diagnostic log. Every call must pass one of two random
 * per-instance tokens: admin-only calls accept just the admin token, while ordinary calls accept
 * either. Most work runs on a shared four-thread daemon pool, and results go back by posting a
 * JavaScript string to the main thread through the instance's ResultSink, keyed by a caller-chosen
 * reply id. One print queue and one diagnostic log are shared by all bridges and are created by
 * the first one; the most recently built bridge receives queue and render-failure events.
 */
package com.galvoto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * واجهة الجافاسكربت ({@code window.IonePrinterNative}).
 *
 * <p>الأمان: كل نداء يتحقق من رمز مولَّد عشوائياً (رمز للنداءات العادية وآخر للإدارة).
 */
public class PrinterJsBridge {
    public static final String JS_NAME = "IonePrinterNative";
    /**
     * version() returns this string without any token check.
     */
    public static final String VERSION = "ione-printer-2.1.5";

    /**
     * 10 × 60 × 1000 = 600000 ms; takeRenderFailures skips entries older than this.
     */
    private static final long RENDER_FAIL_TTL_MS = 10 * 60 * 1000L;

    private static final String PREFS = "ione_printer_prefs";
    /**
     * Holds the JSON array of printer objects exactly as rebuilt by savePrinters; K_SETTINGS holds
     * a JSON object stamped with a "v" field, and K_SITE holds the normalised site id.
     */
    private static final String K_LIST = "printers";
    private static final String K_SETTINGS = "settings";
    private static final String K_SITE = "site";
    /**
     * A doctype with this name is always routed as a kitchen ticket in printersFor, whatever
     * kotDoctypes says.
     */
    static final String KITCHEN_SLIP = "Kitchen Slip";

    /**
     * Receives a complete JavaScript statement; every call from this class is made on the main
     * thread through MAIN.post.
     */
    public interface ResultSink { void deliver(String js); }

    /** يُستدعى على خيط الواجهة بعد تغيير معرّف الموقع. */
    public Runnable siteChanged;

    /** طلب إذن البلوتوث بنافذة النظام (يُنفَّذ على خيط الواجهة). */
    public Runnable btPermissionRequester;

    /**
     * Shared by all bridges; with four threads, a fifth task waits in the queue, so long waits
     * such as discover's up-to-30-second scan hold one of the four threads. Daemon threads do not
     * keep the process alive.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ione-bridge");
        t.setDaemon(true);
        return t;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** السجلّ والطابور مشتركان بين كل الجسور. */
    private static final Object SHARED_LOCK = new Object();
    /**
     * Created lazily by the first constructor under SHARED_LOCK and reused by every later bridge.
     */
    private static PrintQueue sharedQueue;
    private static DiagLog sharedDiag;
    /**
     * Overwritten by each new constructor, so queue and render events go to the newest bridge's
     * sink. Readers copy it to a local once before posting.
     */
    private static volatile ResultSink eventSink;

    private final Context ctx;
    private final PrintQueue queue;
    private final DiagLog diag;
    private final ResultSink sink;
    /**
     * Per instance, so the three-second discover spacing applies only to calls on the same bridge.
     */
    private volatile long lastDiscover = 0;
    /**
     * Posted to the main thread by openPrinterSetup; while null, that call does nothing.
     */
    public Runnable setupOpener;

    /** رمز النداءات العادية. */
    private final String token;
    /** رمز مستقل لعمليات الإدارة. */
    private final String adminToken;

    /**
     * While null, printPage answers "render:" with a failure instead of rendering.
     */
    private ReceiptRenderer renderer;

    public PrinterJsBridge(Context context, ResultSink sink) {
        this.ctx = context.getApplicationContext();
        this.sink = sink;
        // 18 random bytes encode to exactly 24 URL-safe characters; because 18 is a multiple of 3,
        // no padding arises. The two tokens come from separate draws and are independent.
        byte[] raw = new byte[18];
        new SecureRandom().nextBytes(raw);
        this.token = Base64.encodeToString(raw, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        byte[] raw2 = new byte[18];
        new SecureRandom().nextBytes(raw2);
        this.adminToken = Base64.encodeToString(raw2, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        boolean firstInstance;
        // The shared log must exist before the queue, because the queue's job listener captures it
        // as d.
        synchronized (SHARED_LOCK) {
            if (sharedDiag == null) sharedDiag = new DiagLog(new File(ctx.getFilesDir(), "ione_print.log"));
            firstInstance = sharedQueue == null;
            if (sharedQueue == null) {
                DiagLog d = sharedDiag;
                // The listener logs the job id and posts an event to the page. It reads eventSink
                // at callback time, not construction time, so the event reaches whichever bridge
                // is newest when the job changes.
                sharedQueue = new PrintQueue(ctx, new File(ctx.getFilesDir(), "ione_printq"), jobId -> {
                    d.add("job " + jobId);
                    final ResultSink current = eventSink;
                    MAIN.post(() -> {
                        if (current != null) current.deliver("window.__ioneEvent && window.__ioneEvent(" + jobId + ");");
                    });
                });
            }
            this.diag = sharedDiag;
            this.queue = sharedQueue;
            // أحدث جسر يستقبل الأحداث
            eventSink = sink;
        }
        // الجسر الأول فقط يستعيد المهام المحفوظة
        if (firstInstance) POOL.execute(queue::restore);
    }

    /**
     * The host must pass these strings to the page; every guarded call compares what the page
     * sends back against them.
     */
    public String token() { return token; }
    public String adminToken() { return adminToken; }

    public String site() {
        // Returns an empty string until setSite has stored a value.
        return prefs().getString(K_SITE, "");
    }

    /** آخر عشرة أعطال لمحرك الرسم. */
    private static final ArrayDeque<Object[]> RENDER_FAILS = new ArrayDeque<>();

    /** يسجّل موت محرك الرسم ويبلغ الصفحة بحدث. */
    static void renderFailed(String url, String reason) {
        // A null url is not stored for takeRenderFailures, but it is still logged and still
        // produces a page event.
        if (url != null) {
            synchronized (RENDER_FAILS) {
                // Each entry is [time in ms, url, reason]. The deque is capped at ten entries by
                // dropping the oldest.
                RENDER_FAILS.add(new Object[]{System.currentTimeMillis(), url, reason});
                while (RENDER_FAILS.size() > 10) RENDER_FAILS.pollFirst();
            }
        }
        // Before any bridge has been built there is no log, so only the event is attempted.
        if (sharedDiag != null) {
            sharedDiag.add("مات محرك الرسم: " + reason + (url == null ? "" : " — " + url));
        }
        // If no bridge has registered a sink yet, the posted runnable delivers nothing.
        final ResultSink cur = eventSink;
        final String js = "window.__ioneEvent && window.__ioneEvent({\"type\":\"render\",\"status\":\"failed\",\"error\":"
                + PrintQueue.q(reason) + "});";
        MAIN.post(() -> {
            if (cur != null) cur.deliver(js);
        });
    }

    /**
     * Drains the buffer: it returns entries younger than the TTL and then clears everything,
     * expired entries included. For example, an entry 660000 ms old exceeds 600000 and is dropped
     * without being returned; a second call returns [] until a new failure arrives.
     */
    @JavascriptInterface
    public String takeRenderFailures(String token) {
        // A bad token yields the same "[]" as an empty buffer.
        if (!auth(token)) return "[]";
        JSONArray a = new JSONArray();
        long now = System.currentTimeMillis();
        synchronized (RENDER_FAILS) {
            for (Object[] f : RENDER_FAILS) {
                if (now - (long) f[0] > RENDER_FAIL_TTL_MS) continue;
                try {
                    a.put(new JSONObject().put("at", f[0]).put("url", f[1]).put("error", f[2]));
                } catch (Exception ignore) {
                }
            }
            RENDER_FAILS.clear();
        }
        return a.toString();
    }

    public void setRenderer(ReceiptRenderer r) { this.renderer = r; }

    private boolean auth(String token) {
        // The admin token also passes here, so the admin page can use every ordinary call.
        boolean ok = same(token, this.token) || same(token, this.adminToken);
        if (!ok) diag.rejected("رُفض نداء برمز غير صحيح");
        return ok;
    }

    private boolean authAdmin(String token) {
        // Only the admin token passes; a rejection is counted by DiagLog.rejected rather than
        // logged on every call.
        boolean ok = same(token, this.adminToken);
        if (!ok) diag.rejected("رُفض نداء إدارة بغير رمز الإدارة");
        return ok;
    }

    /** مقارنة بزمن ثابت. */
    private static boolean same(String a, String b) {
        // A null token or a length mismatch returns false at once; otherwise MessageDigest.isEqual
        // compares the bytes in time that does not depend on where they differ.
        if (a == null || b == null || a.length() != b.length()) return false;
        return MessageDigest.isEqual(
                a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    @JavascriptInterface
    public boolean setSite(String token, String site) {
        if (!authAdmin(token) || site == null) return false;
        // Trims and lowercases the value, then accepts a single DNS-style label of 1 to 63
        // letters, digits or hyphens that neither starts nor ends with a hyphen. For example, "
        // Cafe-1 " becomes "cafe-1" and is accepted, while "-x" is rejected.
        String s = site.trim().toLowerCase(Locale.ROOT);
        if (!s.matches("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")) return false;
        // Compared before the write, because after the commit site() would already return the new
        // value.
        boolean changed = !s.equals(site());
        // commit لا apply: نعرف إن فشلت الكتابة
        boolean saved = prefs().edit().putString(K_SITE, s).commit();
        if (!saved) return false;
        // Copied once so the runnable cannot be swapped out between the null check and the post.
        final Runnable cur = siteChanged;
        if (changed && cur != null) {
            // ننتظر تنفيذ التغيير على خيط الواجهة حتى ثلاث ثوانٍ
            CountDownLatch done = new CountDownLatch(1);
            // Runs the callback on the main thread while the calling thread waits. The latch is
            // released in finally, so a callback that throws still ends the wait.
            MAIN.post(() -> {
                try {
                    cur.run();
                } finally {
                    done.countDown();
                }
            });
            try {
                // The await result is ignored: after three seconds the method goes on and returns
                // true even if the callback has not finished.
                done.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            // Logged only when the value actually changed; saving the same site again returns true
            // silently.
            diag.add("معرّف المطعم: " + s);
        }
        return true;
    }

    /* ---------------- الإعدادات المحفوظة ---------------- */

    @JavascriptInterface
    public String loadPrinters(String token) {
        if (!auth(token)) return "[]";
        // Returns the stored JSON text verbatim, or "[]" when nothing has been saved.
        return prefs().getString(K_LIST, "[]");
    }

    @JavascriptInterface
    public boolean savePrinters(String token, String json) {
        // All or nothing: one invalid target, or one element that is not an object, returns false
        // before anything is written.
        if (!authAdmin(token) || json == null) return false;
        try {
            JSONArray in = new JSONArray(json);
            // نُعيد بناء كل عنصر بالحقول التي نعرفها فقط
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject o = in.getJSONObject(i);
                String target = o.optString("target", "");
                if (!validTarget(target)) {
                    diag.add("رُفض حفظ وجهة غير صالحة: " + target);
                    return false;
                }
                JSONObject e = new JSONObject();
                String role = o.optString("role");
                // Any role other than "kitchen", including a missing one, is stored as "cashier".
                e.put("role", "kitchen".equals(role) ? "kitchen" : "cashier");
                e.put("target", target);
                int dots = o.optInt("dots", 576);
                // Only the three widths 384, 512 and 576 are kept; any other value, for example
                // 600, becomes 576.
                if (dots != 384 && dots != 512 && dots != 576) dots = 576;
                e.put("dots", dots);
                e.put("cut", o.optBoolean("cut", true));
                // Clamped to the range 1 to 5, so 0 becomes 1 and 9 becomes 5.
                e.put("cutMode", Math.max(1, Math.min(5, o.optInt("cutMode", 1))));
                e.put("name", o.optString("name", ""));
                out.put(e);
            }
            // Logged before the commit, so the count appears even if the write then fails.
            diag.add("حُفظت الطابعات: " + out.length());
            return prefs().edit().putString(K_LIST, out.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String loadSettings(String token) {
        // A bad token gives "{}", not the default settings.
        if (!auth(token)) return "{}";
        return settingsJson();
    }

    @JavascriptInterface
    public boolean saveSettings(String token, String json) {
        if (!authAdmin(token) || json == null) return false;
        try {
            JSONObject o = new JSONObject(json);
            // Stamps the current version onto whatever object the page sent, so migrateSettings
            // will never later switch off a kitchenCopy value chosen here.
            o.put("v", SETTINGS_V);
            synchronized (SETTINGS_LOCK) {
                return prefs().edit().putString(K_SETTINGS, o.toString()).commit();
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static final Object SETTINGS_LOCK = new Object();

    /**
     * The fast path reads without the lock when no migration is needed. Otherwise the value is
     * read again under SETTINGS_LOCK, so a saveSettings that lands between the first read and the
     * lock is not overwritten by a migration of the stale copy.
     */
    private String settingsJson() {
        String raw = prefs().getString(K_SETTINGS, null);
        // Defaults are returned but not persisted; they are rebuilt on each read until something
        // is saved.
        if (raw == null) return defaultSettings().toString();
        if (migrateSettings(raw).equals(raw)) return raw;
        // الترحيل يُكتب تحت القفل نفسه الذي يستخدمه saveSettings
        synchronized (SETTINGS_LOCK) {
            String current = prefs().getString(K_SETTINGS, null);
            if (current == null) return defaultSettings().toString();
            String migrated = migrateSettings(current);
            if (!migrated.equals(current)) {
                // The commit result is ignored. The migrated value is returned either way, and a
                // failed write is simply migrated again on the next read.
                prefs().edit().putString(K_SETTINGS, migrated).commit();
                diag.add("الإعدادات: أُطفئت نسخة الفاتورة لطابعة المطبخ — طابعة المطبخ تطبع «طلب المطبخ» وتذاكر المطبخ فقط");
            }
            return migrated;
        }
    }

    static final int SETTINGS_V = 2;

    /** إعداد أقدم من الإصدار 2: تُطفأ نسخة المطبخ. */
    static String migrateSettings(String raw) {
        // An object without "v" counts as version 1. Older objects get kitchenCopy=false and v=2;
        // for example {"kitchenCopy":true} becomes {"kitchenCopy":false,"v":2}. Text that does not
        // parse comes back unchanged, so settingsJson returns it as stored.
        try {
            JSONObject o = new JSONObject(raw);
            if (o.optInt("v", 1) < SETTINGS_V) {
                o.put("kitchenCopy", false);
                o.put("v", SETTINGS_V);
                return o.toString();
            }
        } catch (Exception ignore) {
        }
        return raw;
    }

    @JavascriptInterface
    public boolean clearConfig(String token) {
        if (!authAdmin(token)) return false;
        // Removes the printer list and settings but keeps the site id.
        return prefs().edit().remove(K_LIST).remove(K_SETTINGS).commit();
    }

    private SharedPreferences prefs() {
        // Looked up on each use rather than cached in a field.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject defaultSettings() {
        JSONObject o = new JSONObject();
        try {
            o.put("v", SETTINGS_V);
            // نسخة المطبخ مطفأة افتراضياً
            o.put("kitchenCopy", false);
            JSONArray doctypes = new JSONArray();
            // By default these two doctypes are listed for interception, and only the second is
            // treated as a kitchen ticket by printersFor.
            doctypes.put("POS Invoice").put("URY KOT");
            o.put("interceptDoctypes", doctypes);
            JSONArray kot = new JSONArray();
            kot.put("URY KOT");
            o.put("kotDoctypes", kot);
        } catch (Exception ignore) {
        }
        return o;
    }

    /** وجهة صالحة فقط: شبكة داخلية أو USB أو بلوتوث — لا عناوين عامة. */
    static boolean validTarget(String target) {
        if (target == null) return false;
        // A network target must be exactly net:host:port. The port must pass PrinterCore.knownPort
        // and the host must parse as IPv4 and pass PrinterCore.lanV4; a name, or anything with
        // extra colons, yields a part count other than 3 and is rejected.
        if (target.startsWith("net:")) {
            String[] parts = target.split(":");
            if (parts.length != 3) return false;
            try {
                if (!PrinterCore.knownPort(Integer.parseInt(parts[2]))) return false;
            } catch (NumberFormatException nfe) {
                return false;
            }
            return isPrivateHost(parts[1]);
        }
        // USB targets are two decimal numbers of 1 to 5 digits (for example usb:1208:514);
        // Bluetooth targets are six colon-separated hex pairs, and "usb:1208" without a second
        // number fails.
        if (target.startsWith("usb:")) return target.matches("^usb:\\d{1,5}:\\d{1,5}$");
        if (target.startsWith("bt:")) return target.matches("^bt:([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");
        return false;
    }

    static boolean isPrivateHost(String host) {
        byte[] b = PrinterCore.ipv4(host);
        // A null parse result counts as not private.
        return b != null && PrinterCore.lanV4(b);
    }

    @JavascriptInterface
    public void printPage(String token, final String url, final String doctype,
                          final String name, final String replyId) {
        if (!auth(token)) return;
        POOL.execute(() -> {
            try {
                if (url == null || !url.startsWith("https://")) {
                    reply(replyId, false, "رابط غير صالح");
                    return;
                }
                // Chosen by role and settings; an empty list is explained by noPrinterReason.
                final List<JSONObject> printers = printersFor(doctype);
                if (printers.isEmpty()) {
                    reply(replyId, false, noPrinterReason());
                    return;
                }
                if (renderer == null) {
                    reply(replyId, false, "render:غير متاح");
                    return;
                }
                // أحجام فريدة فقط: رسم واحد لكل عرض
                final List<Integer> sizes = new ArrayList<>();
                for (JSONObject p : printers) {
                    int d = p.optInt("dots", 576);
                    if (!sizes.contains(d)) sizes.add(d);
                }
                final LinkedHashMap<Integer, Bitmap> bitmaps = new LinkedHashMap<>();
                // يُسقط trigger_print قبل الرسم
                final String printUrl = stripTrigger(url);
                final long startedAt = System.currentTimeMillis();
                // The renderer calls back on a thread this code does not choose, so the ESC/POS
                // conversion below is moved back onto POOL.
                renderNext(printUrl, sizes, 0, bitmaps, error -> {
                    long took = System.currentTimeMillis() - startedAt;
                    if (error != null) {
                        diag.add("فشل الرسم بعد " + took + " ms: " + error);
                        reply(replyId, false, "render:" + error);
                        return;
                    }
                    diag.add("رسم " + doctype + " في " + took + " ms"
                            + (took > 5000 ? " — بطيء: تحقق من الشبكة أو الخادم" : ""));
                    // التحويل إلى ESC/POS على خيط الخلفية
                    POOL.execute(() -> {
                        try {
                            LinkedHashMap<String, byte[]> payloads = new LinkedHashMap<>();
                            for (JSONObject p : printers) {
                                // Looks up the bitmap by this printer's width, using the same 576
                                // default that built the sizes list.
                                Bitmap bmp = bitmaps.get(p.optInt("dots", 576));
                                if (bmp == null) continue;
                                // Payloads are keyed by target, so two stored printers with the
                                // same target produce one entry; the later printer's bytes replace
                                // the earlier's.
                                payloads.put(p.optString("target"),
                                        ReceiptRenderer.toEscPos(bmp, p.optBoolean("cut", true), p.optInt("cutMode", 1)));
                            }
                            // The job name falls back to the doctype when no name is given; on
                            // success the reply's info is the job id.
                            String jobId = queue.submit(name == null || name.isEmpty() ? doctype : name, payloads);
                            diag.add("مهمة " + jobId + " (" + doctype + ") → " + payloads.keySet());
                            reply(replyId, true, jobId);
                        } catch (Exception e) {
                            reply(replyId, false, msg(e));
                        }
                    });
                });
            } catch (Exception e) {
                // Catches failures before rendering starts, for example a printersFor or
                // renderer.render call that throws.
                reply(replyId, false, msg(e));
            }
        });
    }

    /** يُستدعى بعد انتهاء الرسم؛ الخطأ null عند النجاح. */
    private interface Done { void run(String error); }

    /** يرسم كل عرض بالتتابع ثم يستدعي done. */
    private void renderNext(String url, List<Integer> sizes, int i,
                            LinkedHashMap<Integer, Bitmap> bitmaps, Done done) {
        // Renders one width at a time: each callback starts the next index, and done(null) runs
        // only after every width has produced a bitmap. The first failure calls done with its
        // error and ends the chain, and bitmaps rendered so far are dropped by printPage.
        if (i >= sizes.size()) {
            done.run(null);
            return;
        }
        int dots = sizes.get(i);
        renderer.render(url, dots, (bmp, error) -> {
            // A null bitmap is a failure; its error text is used, or a fixed message when none is
            // given.
            if (bmp == null) {
                done.run(error == null ? "فشل غير معروف" : error);
                return;
            }
            // "clipped" with a bitmap is still a success: the page is printed cut short and the
            // user gets a toast.
            if ("clipped".equals(error)) {
                toastNow("الفاتورة أطول من الحد الأقصى — طُبع الجزء الأول فقط");
            }
            bitmaps.put(dots, bmp);
            renderNext(url, sizes, i + 1, bitmaps, done);
        });
    }

    /** يُسقط المعامل {@code trigger_print} من الرابط. */
    static String stripTrigger(String url) {
        // Removes the parameter and tidies a leftover separator. For example,
        // "…/p?trigger_print=1&x=2" becomes "…/p?x=2". Likewise, "…/p?x=2&trigger_print=1" first
        // becomes "…/p?x=2&", and the second replace then drops the trailing "&".
        return url
                .replaceAll("([?&])trigger_print=[^&]*&?", "$1")
                .replaceAll("[?&]$", "");
    }

    /** تذاكر المطبخ لطابعات المطبخ (أو للكاشير إن لم توجد طابعة مطبخ)، وغيرها للكاشير
     *  مع نسخة للمطبخ إن فُعّلت kitchenCopy. */
    List<JSONObject> printersFor(String doctype) {
        // Printers with role "kitchen" form one group, and every other printer counts as cashier.
        // Reading the list or the settings can throw; the catch then returns an empty list, which
        // callers report as having no printer.
        List<JSONObject> cashier = new ArrayList<>(), kitchen = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(prefs().getString(K_LIST, "[]"));
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                if ("kitchen".equals(p.optString("role"))) kitchen.add(p);
                else cashier.add(p);
            }
            JSONObject s = new JSONObject(settingsJson());
            // Kitchen-ticket matching ignores case. With the default settings, "URY KOT" goes to
            // the kitchen printers, or to the cashier printers when there are none. "POS Invoice"
            // goes only to the cashier printers, because kitchenCopy defaults to false.
            boolean isKot = KITCHEN_SLIP.equals(doctype) || contains(s.optJSONArray("kotDoctypes"), doctype);
            List<JSONObject> result = new ArrayList<>();
            if (isKot) {
                result.addAll(kitchen.isEmpty() ? cashier : kitchen);
            } else {
                result.addAll(cashier);
                if (s.optBoolean("kitchenCopy", false)) result.addAll(kitchen);
            }
            return result;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns "no-printers" when the list is empty or unreadable, and "no-cashier" whenever some
     * printers exist. For example, a non-kitchen doctype with only kitchen printers configured
     * gets "no-cashier".
     */
    private String noPrinterReason() {
        try {
            // توجد طابعات لكن لا تناسب هذا المستند
            JSONArray all = new JSONArray(prefs().getString(K_LIST, "[]"));
            if (all.length() == 0) return "no-printers";
            return "no-cashier";
        } catch (Exception ignore) {
            return "no-printers";
        }
    }

    private static boolean contains(JSONArray a, String value) {
        // A missing array or null doctype never matches; comparison ignores case.
        if (a == null || value == null) return false;
        for (int i = 0; i < a.length(); i++) if (value.equalsIgnoreCase(a.optString(i))) return true;
        return false;
    }

    /* ---------------- طباعة نص فقط ---------------- */

    /** طباعة أسطر كنص — بلا رسم صفحة وبلا رمز QR (حتى 400 سطر و200 حرف للسطر). */
    @JavascriptInterface
    public void printText(String token, String doctype, String name, String linesJson, String replyId) {
        // Rejects with a bad token before any work is queued, so the page gets no reply at all in
        // that case.
        if (!auth(token)) return;
        POOL.execute(() -> {
            try {
                // A null linesJson is treated as an empty array and answered with the "no text"
                // failure.
                JSONArray raw = new JSONArray(linesJson == null ? "[]" : linesJson);
                // At most 400 lines are used; a 450-line array prints its first 400. Each line is
                // cut to 200 characters.
                int n = Math.min(raw.length(), 400);
                if (n == 0) {
                    reply(replyId, false, "لا يوجد نص للطباعة");
                    return;
                }
                String[] lines = new String[n];
                for (int i = 0; i < n; i++) {
                    String s = raw.optString(i, "");
                    lines[i] = s.length() > 200 ? s.substring(0, 200) : s;
                }
                List<JSONObject> printers = printersFor(doctype);
                if (printers.isEmpty()) {
                    reply(replyId, false, noPrinterReason());
                    return;
                }
                LinkedHashMap<String, byte[]> payloads = new LinkedHashMap<>();
                for (JSONObject p : printers) {
                    // A separate bitmap is drawn for every printer at that printer's width, even
                    // when two printers share a width.
                    Bitmap bmp = ReceiptRenderer.textBitmap(lines,
                            p.optInt("dots", 576), 24);
                    payloads.put(p.optString("target"),
                            ReceiptRenderer.toEscPos(bmp, p.optBoolean("cut", true), p.optInt("cutMode", 1)));
                }
                // The job name gets a suffix so text jobs can be told apart in listJobs.
                String jobId = queue.submit((name == null || name.isEmpty() ? doctype : name) + " (نص بلا QR)", payloads);
                diag.add("مهمة نصية " + jobId + " → " + payloads.keySet());
                reply(replyId, true, jobId);
            } catch (Exception e) {
                reply(replyId, false, msg(e));
            }
        });
    }

    /** صفحة اختبار لوجهة واحدة. */
    @JavascriptInterface
    public void testPrint(String token, String target, int dots, boolean cut, int cutMode, String replyId) {
        // Admin-only. The target is checked by validTarget, while dots, cut and cutMode go to the
        // renderer as given.
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            try {
                if (!validTarget(target)) {
                    reply(replyId, false, "وجهة غير صالحة");
                    return;
                }
                // The slip shows the target, the width and the current local time, so each test
                // print can be matched to the configuration it tested.
                Bitmap bmp = ReceiptRenderer.textBitmap(new String[]{
                        "SamplePOS",
                        "صفحة اختبار الطابعة",
                        target,
                        "عرض " + dots + " نقطة",
                        new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()),
                        "الطابعة تعمل بنجاح"
                }, dots, 28);
                LinkedHashMap<String, byte[]> payloads = new LinkedHashMap<>();
                payloads.put(target, ReceiptRenderer.toEscPos(bmp, cut, cutMode));
                // The info field of the reply is the new job id.
                reply(replyId, true, queue.submit("اختبار", payloads));
            } catch (Exception e) {
                reply(replyId, false, msg(e));
            }
        });
    }

    /** يطبع نموذجاً لكل وضع قصّ من 1 إلى 5. */
    @JavascriptInterface
    public void testCut(String token, String target, int dots, String replyId) {
        // Builds one sample per cut mode, 1 through 5, and joins the five ESC/POS byte arrays into
        // a single payload. All five therefore go out as one queued job to one target.
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            try {
                if (!validTarget(target)) {
                    reply(replyId, false, "وجهة غير صالحة");
                    return;
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                String[] descriptions = {
                        "1: قص مع تغذية",
                        "2: قص كامل مع تغذية",
                        "3: قص كامل",
                        "4: قص جزئي",
                        "5: صيغة قديمة"};
                // descriptions[mode - 1] pairs each mode number with its label, which is why the
                // loop starts at 1.
                for (int mode = 1; mode <= 5; mode++) {
                    Bitmap bmp = ReceiptRenderer.textBitmap(new String[]{
                            "SamplePOS", "اختبار القاطع", descriptions[mode - 1]}, dots, 28);
                    byte[] job = ReceiptRenderer.toEscPos(bmp, true, mode);
                    all.write(job, 0, job.length);
                }
                LinkedHashMap<String, byte[]> payloads = new LinkedHashMap<>();
                payloads.put(target, all.toByteArray());
                reply(replyId, true, queue.submit("اختبار القاطع", payloads));
            } catch (Exception e) {
                reply(replyId, false, msg(e));
            }
        });
    }

    /* ---------------- المهام ---------------- */

    @JavascriptInterface
    public String listJobs(String token) {
        // A bad token returns the same value as an empty queue ("[]" here, 0 in failedCount), so
        // the page cannot tell the two apart.
        return auth(token) ? queue.listJobs() : "[]";
    }

    @JavascriptInterface
    public int failedCount(String token) {
        return auth(token) ? queue.failedCount() : 0;
    }

    @JavascriptInterface
    public boolean reprint(String token, String jobId, String target) {
        if (!auth(token)) return false;
        // The queue's boolean result is returned directly; false may mean either a bad token or a
        // queue refusal.
        return queue.reprint(jobId, target);
    }

    @JavascriptInterface
    public boolean dismissJob(String token, String jobId) {
        if (!auth(token)) return false;
        return queue.dismiss(jobId);
    }

    /** حذف جهة واحدة فقط من المهمة. */
    @JavascriptInterface
    public boolean dismissTarget(String token, String jobId, String target) {
        if (!auth(token)) return false;
        return queue.dismiss(jobId, target);
    }

    @JavascriptInterface
    public boolean reprintUncertain(String token, String jobId, String target) {
        if (!auth(token)) return false;
        return queue.reprint(jobId, target, true);
    }

    @JavascriptInterface
    public boolean resolveJob(String token, String jobId, String status) {
        if (!auth(token)) return false;
        // The status string is passed to the queue without checks here.
        return queue.resolve(jobId, status);
    }

    /* ---------------- البحث عن الطابعات ---------------- */

    /** فحص اتصال TCP بمضيف داخلي ومنفذ معروف. */
    @JavascriptInterface
    public void probe(String token, String host, int port, int timeoutMs, String replyId) {
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            // Returns false without connecting unless the host is a private IPv4 address and the
            // port is known. The timeout is clamped to 300–8000 ms, so 50 becomes 300 and 20000
            // becomes 8000.
            boolean open = isPrivateHost(host) && PrinterCore.knownPort(port)
                    && PrinterCore.probeTcp(ctx, host.trim(), port, clamp(timeoutMs, 300, 8000));
            // Only the boolean carries the result; the info text is always empty.
            reply(replyId, open, "");
        });
    }

    /** يسأل الطابعة عن طرازها؛ يُرجع الطراز إن أجابت. */
    @JavascriptInterface
    public void identify(String token, String host, int timeoutMs, String replyId) {
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            // A host that is not private is answered with failure and no connection is attempted.
            if (!isPrivateHost(host)) {
                reply(replyId, false, "");
                return;
            }
            // The timeout is clamped to 200–3000 ms. A null model means no answer and is reported
            // as failure with empty info.
            String model = PrinterCore.identifyTcp(ctx, host.trim(), clamp(timeoutMs, 200, 3000));
            reply(replyId, model != null, model != null ? model : "");
        });
    }

    @JavascriptInterface
    public void discover(String token, String prefix, int port, int timeoutMs, String replyId) {
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            JSONArray found = new JSONArray();
            try {
                if (prefix == null || !prefix.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$") || !isPrivateHost(prefix + ".1")) {
                    replyJson(replyId, false, "نطاق الشبكة غير صالح", found);
                    return;
                }
                // ثلاث ثوانٍ على الأقل بين عمليات البحث
                long now = System.currentTimeMillis();
                // Calls less than 3000 ms apart on the same bridge are refused. lastDiscover is
                // set only after all checks pass, so refused attempts do not push the next allowed
                // time back.
                if (now - lastDiscover < 3000) {
                    replyJson(replyId, false, "انتظر قليلًا ثم أعد البحث", found);
                    return;
                }
                // لا بحث أثناء الطباعة
                if (PrinterCore.anyBusy()) {
                    replyJson(replyId, false, "الطباعة جارية — أعد البحث بعد قليل", found);
                    return;
                }
                lastDiscover = now;
                final int to = clamp(timeoutMs, 100, 1500);
                // منفذ غير معروف يُستبدل بـ 9100
                final int tryPort = PrinterCore.knownPort(port) ? port : 9100;
                // A separate 24-thread pool per scan keeps the 254 probes off the shared
                // four-thread POOL. It is shut down in the finally block below.
                ExecutorService scan = Executors.newFixedThreadPool(24);
                final List<String> hits = Collections.synchronizedList(new ArrayList<>());
                // One count per host from .1 to .254. If each probe ends within its timeout, at
                // most 1500 ms gives about 11 rounds of 24 hosts (254/24 rounded up), around 16.5
                // s, inside the 30-second wait. After that wait, shutdownNow interrupts any
                // stragglers and the hits found so far are still returned with ok=true.
                CountDownLatch all = new CountDownLatch(254);
                for (int i = 1; i <= 254; i++) {
                    final String host = prefix.trim() + "." + i;
                    scan.execute(() -> {
                        try {
                            if (PrinterCore.probeTcp(ctx, host, tryPort, to)) hits.add(host);
                        } finally {
                            all.countDown();
                        }
                    });
                }
                try {
                    all.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                } finally {
                    scan.shutdownNow();
                }
                // Sorted by the numeric last octet, so .9 comes before .10, unlike string order.
                hits.sort((a, b) -> Integer.compare(lastOctet(a), lastOctet(b)));
                for (String h : hits) found.put(h);
                replyJson(replyId, true, "", found);
            } catch (Exception e) {
                replyJson(replyId, false, msg(e), found);
            }
        });
    }

    private static int lastOctet(String ip) {
        // An address without a numeric last part sorts as 0.
        try {
            return Integer.parseInt(ip.substring(ip.lastIndexOf('.') + 1));
        } catch (Exception ignore) {
            return 0;
        }
    }

    /* ---------------- فحص الاتصال ---------------- */

    @JavascriptInterface
    public void checkAll(String token, String replyId) {
        if (!auth(token)) return;
        POOL.execute(() -> {
            try {
                // Probes every stored target that is not empty, with no role filtering.
                JSONArray printers = new JSONArray(prefs().getString(K_LIST, "[]"));
                if (printers.length() == 0) {
                    reply(replyId, false, "no-printers");
                    return;
                }
                // فحص متوازٍ بمهلة إجمالية أربع ثوانٍ
                List<String> targets = new ArrayList<>();
                for (int i = 0; i < printers.length(); i++) {
                    String t = printers.getJSONObject(i).optString("target", "");
                    if (!t.isEmpty()) targets.add(t);
                }
                // At most eight parallel probes. The Math.max keeps the pool size at least 1 when
                // no entry has a target; in that case the loop is empty and the reply is ok=true
                // with empty info.
                int workers = Math.min(targets.size(), 8);
                ExecutorService probePool = Executors.newFixedThreadPool(Math.max(1, workers));
                List<Future<Boolean>> probes = new ArrayList<>();
                for (String target : targets) {
                    probes.add(probePool.submit(() -> PrinterCore.available(ctx, target)));
                }
                StringBuilder down = new StringBuilder();
                // The four seconds are a shared budget. Each get waits only for the time left (at
                // least 1 ms), so later probes that are still running when it runs out are counted
                // as down.
                long deadline = System.currentTimeMillis() + 4000;
                for (int i = 0; i < targets.size(); i++) {
                    boolean ok = false;
                    try {
                        ok = probes.get(i).get(
                                Math.max(1, deadline - System.currentTimeMillis()),
                                TimeUnit.MILLISECONDS);
                    } catch (Exception timedOut) {
                        // انتهاء المهلة أو الفشل يُعدّ غير متصل
                    }
                    if (!ok) {
                        if (down.length() > 0) down.append("، ");
                        down.append(shortTarget(targets.get(i)));
                    }
                }
                // Interrupts any probe still running after the budget ends.
                probePool.shutdownNow();
                reply(replyId, down.length() == 0, down.toString());
            } catch (Exception e) {
                reply(replyId, false, msg(e));
            }
        });
    }

    /** يُرجع رمز استجابة HTTPS لمضيفات النطاق المسموح فقط، بلا تتبّع التحويلات. */
    @JavascriptInterface
    public void httpStatus(String token, String url, String replyId) {
        if (!authAdmin(token)) return;
        POOL.execute(() -> {
            int code = 0;
            try {
                URL u = new URL(url);
                String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
                // Only https on the default port (getPort() == -1) to one fixed domain or its
                // subdomains is requested. Any other URL, or any exception, leaves code at 0,
                // which is replied as ok=false with info "0".
                if ("https".equals(u.getProtocol()) && u.getPort() == -1
                        && (host.equals("posvendor.example") || host.endsWith(".posvendor.example"))) {
                    HttpURLConnection c = (HttpURLConnection) u.openConnection();
                    c.setConnectTimeout(6000);
                    c.setReadTimeout(6000);
                    // Redirects are not followed, so a 301 or 302 is reported as that code rather
                    // than the final page's code.
                    c.setInstanceFollowRedirects(false);
                    c.setRequestMethod("GET");
                    code = c.getResponseCode();
                    c.disconnect();
                }
            } catch (Exception ignore) {
            }
            reply(replyId, code > 0, String.valueOf(code));
        });
    }

    /* ---------------- USB ---------------- */

    @JavascriptInterface
    public String listUsb(String token) {
        return authAdmin(token) ? PrinterCore.listUsb(ctx).toString() : "[]";
    }

    @JavascriptInterface
    public boolean hasUsb(String token, int vid, int pid) {
        return authAdmin(token) && PrinterCore.hasUsbPermission(ctx, vid, pid);
    }

    @JavascriptInterface
    public void requestUsb(String token, int vid, int pid, String replyId) {
        // The request is posted to the main thread. The pool thread then polls every 500 ms up to
        // 40 times, so it gives up after about 20 s. An interrupt stops polling early and replies
        // with the last result.
        if (!authAdmin(token)) return;
        // الطلب على خيط الواجهة، ثم انتظار المنح حتى عشرين ثانية
        MAIN.post(() -> PrinterCore.requestUsbPermission(ctx, vid, pid));
        POOL.execute(() -> {
            boolean granted = false;
            for (int i = 0; i < 40 && !granted; i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                    break;
                }
                granted = PrinterCore.hasUsbPermission(ctx, vid, pid);
            }
            reply(replyId, granted, granted ? "" : "لم يُمنح إذن USB");
        });
    }

    /* ---------------- بلوتوث ---------------- */

    @JavascriptInterface
    public boolean hasBluetoothPermission(String token) {
        if (!authAdmin(token)) return false;
        try {
            // Below Android 12 (API level S) there is no runtime BLUETOOTH_CONNECT permission to
            // grant, so true is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            return ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    /** يطلب الإذن بنافذة النظام. */
    @JavascriptInterface
    public void requestBluetoothPermission(String token) {
        if (!authAdmin(token)) return;
        // Copied once before posting; when no requester is set the call does nothing.
        final Runnable cur = btPermissionRequester;
        if (cur != null) MAIN.post(cur);
    }

    @JavascriptInterface
    public String listBluetooth(String token) {
        return authAdmin(token) ? PrinterCore.listBluetooth().toString() : "[]";
    }

    /* ---------------- الحالة والسجل ---------------- */

    @JavascriptInterface
    public String version() {
        return VERSION;
    }

    @JavascriptInterface
    public String localSubnet(String token) {
        // A null subnet from PrinterCore is returned as an empty string, the same as a rejected
        // token.
        if (!authAdmin(token)) return "";
        String s = PrinterCore.localSubnet(ctx);
        return s == null ? "" : s;
    }

    @JavascriptInterface
    public void openPrinterSetup(String token) {
        // Ordinary token suffices here, unlike the other setup calls, which are admin-only.
        if (auth(token)) {
            final Runnable cur = setupOpener;
            if (cur != null) MAIN.post(cur);
        }
    }

    /** رسائل الصفحة إلى سجلّ التشخيص، مقتطعة إلى 300 حرف. */
    @JavascriptInterface
    public void log(String token, String msg) {
        if (!auth(token) || msg == null) return;
        // The "web: " prefix marks page-sent messages in the log; each message is cut to 300
        // characters.
        diag.add("web: " + (msg.length() > 300 ? msg.substring(0, 300) : msg));
    }

    @JavascriptInterface
    public String getLog(String token) {
        return authAdmin(token) ? diag.dump() : "";
    }

    @JavascriptInterface
    public void toast(String token, String msg) {
        if (auth(token)) toastNow(msg);
    }

    private void toastNow(String msg) {
        // Null or empty text is skipped. Showing the toast is posted to the main thread, and any
        // exception it throws is swallowed.
        if (msg == null || msg.isEmpty()) return;
        MAIN.post(() -> {
            try {
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
            } catch (Exception ignore) {}
        });
    }

    /* ---------------- مساعدات ---------------- */

    private void reply(String id, boolean ok, String info) {
        // The id must be 1 to 64 letters, digits, '_' or '-'; otherwise the reply is dropped
        // silently and the page never hears back. Replies go through this bridge's own sink, not
        // eventSink.
        if (id == null || id.isEmpty() || !id.matches("^[A-Za-z0-9_-]{1,64}$")) return;
        String js = "window.__ionePrintCB && window.__ionePrintCB("
                + PrintQueue.q(id) + "," + ok + "," + PrintQueue.q(info) + ");";
        MAIN.post(() -> {
            if (sink != null) sink.deliver(js);
        });
    }

    /** ردّ مع مصفوفة JSON إضافية. */
    private void replyJson(String id, boolean ok, String info, JSONArray extra) {
        // Same id rule as reply; the JSON array is added as a fourth argument to the page
        // callback.
        if (id == null || id.isEmpty() || !id.matches("^[A-Za-z0-9_-]{1,64}$")) return;
        String js = "window.__ionePrintCB && window.__ionePrintCB("
                + PrintQueue.q(id) + "," + ok + "," + PrintQueue.q(info) + "," + extra.toString() + ");";
        MAIN.post(() -> {
            if (sink != null) sink.deliver(js);
        });
    }

    private static String shortTarget(String target) {
        try {
            String[] p = target.split(":");
            if ("net".equals(p[0])) return p[1];
            if ("usb".equals(p[0])) return "طابعة USB";
            if ("bt".equals(p[0])) return "طابعة بلوتوث";
        } catch (Exception ignore) {
        }
        return target;
    }

    private static String msg(Exception e) {
        if (e == null) return "خطأ غير معروف";
        String m = e.getMessage();
        // A missing or empty message falls back to the exception's simple class name; long
        // messages are cut to 200 characters.
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : (m.length() > 200 ? m.substring(0, 200) : m);
    }

    private static int clamp(int v, int lo, int hi) {
        // Returns lo when v < lo and hi when v > hi; the bounds are assumed to satisfy lo ≤ hi.
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * سجلّ تشخيص في الذاكرة (آخر 400 سطر) وعلى ملف يُدوَّر إلى ملف ".1".
     * الكتابة على خيط مستقل.
     */
    static final class DiagLog {
        /**
         * In-memory ring of the newest MAX_LINES entries, guarded by this DiagLog's monitor.
         */
        private final ArrayDeque<String> lines = new ArrayDeque<>();
        private final File file;
        /**
         * A single thread runs the file work in submission order: the initial load first, then
         * each append and rotation.
         */
        private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ione-log");
            t.setDaemon(true);
            return t;
        });
        /**
         * inFile counts the lines in the current file and is used only by tasks on the io thread.
         * rejectN and rejectAt are guarded by the monitor.
         */
        private int inFile = 0, rejectN = 0;
        private long rejectAt = 0;

        /** يجمع الرفض المتكرر في سطر واحد كل ثلاثين ثانية على الأكثر. */
        void rejected(String msg) {
            // The first rejection is logged at once, since rejectAt starts at 0. Later ones within
            // 30 s are only counted. For example, rejections at 0 s, 10 s, 20 s and 40 s log at 0
            // s, then at 40 s with n = 3, which includes the current one.
            long now = System.currentTimeMillis();
            int n;
            synchronized (this) {
                n = ++rejectN;
                if (now - rejectAt < 30000) return;
                rejectAt = now;
                rejectN = 0;
            }
            add(msg + (n > 1 ? " (" + n + " مرة)" : ""));
        }

        DiagLog(File f) {
            this.file = f;
            this.prev = new File(f.getPath() + ".1");
            // Queued before anything else, so the load runs before any append this instance makes.
            io.execute(this::load);
        }

        private final File prev;

        /**
         * Reads the tail of the old file and then the current one, keeping the newest 400 lines.
         * Entries added in memory before the load finished are kept after the loaded ones, and the
         * result is capped again at 400.
         */
        private void load() {
            List<String> tail = new ArrayList<>();
            tail(prev, tail);
            int fromPrev = tail.size();
            tail(file, tail);
            int fromFile = tail.size() - fromPrev;
            while (tail.size() > MAX_LINES) tail.remove(0);
            synchronized (this) {
                ArrayDeque<String> merged = new ArrayDeque<>(tail);
                merged.addAll(lines);
                while (merged.size() > MAX_LINES) merged.pollFirst();
                lines.clear();
                lines.addAll(merged);
            }
            // When the current file holds more than HALF lines or more than MAX_BYTES, both files
            // are rewritten. For example, with 350 lines loaded, k = 150: the older 150 go to
            // prev, the newest 200 stay in file, and inFile becomes 200, so the next add rotates.
            if (fromFile > HALF || file.length() > MAX_BYTES) {
                // الملف تجاوز الحدّ: يُعاد توزيع الأسطر على الملفين
                int k = Math.max(0, tail.size() - HALF);
                write(prev, tail.subList(0, k), false);
                write(file, tail.subList(k, tail.size()), false);
                inFile = tail.size() - k;
            } else {
                inFile = fromFile;
            }
        }

        private static void tail(File f, List<String> out) {
            if (!f.exists()) return;
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                // Only the last MAX_BYTES of a file are read, which keeps the int cast safe. When
                // reading starts mid-file, the first line may be partial and is skipped.
                long from = Math.max(0, raf.length() - MAX_BYTES);
                byte[] buf = new byte[(int) (raf.length() - from)];
                raf.seek(from);
                raf.readFully(buf);
                String[] lines = new String(buf, StandardCharsets.UTF_8).split("\n");
                // القراءة من منتصف الملف: السطر الأول قد يكون ناقصاً فيُتجاوز
                for (int i = from > 0 ? 1 : 0; i < lines.length; i++) if (!lines[i].isEmpty()) out.add(lines[i]);
            } catch (Throwable ignore) {
            }
        }

        private static void write(File f, List<String> lines, boolean append) {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append('\n');
            // append=false replaces the file's content; write errors are ignored.
            try (FileOutputStream fos = new FileOutputStream(f, append)) {
                fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignore) {
            }
        }

        void add(String msg) {
            // Newlines are replaced with spaces so each entry stays one line, which tail's split
            // on '\n' relies on.
            String stamped = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date())
                    + " " + (msg == null ? "" : msg.replace('\n', ' ').replace('\r', ' '));
            synchronized (this) {
                lines.add(stamped);
                while (lines.size() > MAX_LINES) lines.pollFirst();
            }
            // The file append is queued on the io thread so callers never wait on disk.
            io.execute(() -> {
                write(file, Collections.singletonList(stamped), true);
                inFile++;
                // تدوير بعد HALF سطر
                if (inFile >= HALF) {
                    if (!file.renameTo(prev)) {
                        prev.delete();
                        file.renameTo(prev);
                    }
                    inFile = 0;
                }
            });
        }

        static final int MAX_LINES = 400, HALF = MAX_LINES / 2;
        /**
         * 128 × 1024 = 131072 bytes per file are read at most.
         */
        private static final int MAX_BYTES = 128 * 1024;

        /**
         * Synchronised, so the dump is a consistent snapshot of the in-memory lines, not of the
         * files.
         */
        synchronized String dump() {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) sb.append(l).append('\n');
            return sb.toString();
        }

        /** ينتظر حتى خمس ثوانٍ لإنهاء الكتابات المعلّقة. */
        void flush() {
            try {
                // An empty task on the single io thread can finish only after every task queued
                // before it, so waiting on it waits for earlier writes, up to five seconds.
                io.submit(() -> {}).get(5, TimeUnit.SECONDS);
            } catch (Exception ignore) {
            }
        }
    }

}
