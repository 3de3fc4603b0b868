package com.galvoto.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Silent receipt printing: renders a print-format page off-screen in a WebView, snapshots it
 * to a Bitmap, and encodes ESC/POS raster (GS v 0) bytes for the thermal printer.
 **/
public final class ReceiptRenderer {

    /**
     * Called on the main thread. bmp is null on failure; on success error is null, or "clipped"
     * when the page was cut at MAX_HEIGHT_PX.
     */
    public interface Callback { void done(Bitmap bmp, String error); }

    private final Activity act;
    private WebView view;
    private final ArrayDeque<Render> pending = new ArrayDeque<>();
    private Render current;
    private boolean busy = false;

    /** Largest page height we will render (px). Taller pages are cut to the top slice and
     *  reported as "clipped" rather than failing the print. */
    private static final int MAX_HEIGHT_PX = 12000;

    /** True when the URL's path ends with /printview (or, for an unparsable URL, when it
     *  contains "/printview?" or ends with "/printview"). */
    static boolean isPrintview(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url);
            // getPath excludes the query, so "/printview?x=1" still matches.
            String path = uri.getPath();
            return path != null && path.endsWith("/printview");
        } catch (Exception e) {
            return url.contains("/printview?") || url.endsWith("/printview");
        }
    }

    public ReceiptRenderer(Activity activity) {
        this.act = activity;
    }

    /** Render `url` at `dots` printer-dots width and report the bitmap via cb. Requests are
     *  queued on the main thread and rendered one at a time, since they share one WebView. */
    public void render(String url, int dots, Callback cb) {
        // All queue state is touched only on the main thread, so render can be called from any
        // thread.
        MAIN.post(() -> {
            pending.add(new Render(url, dots, cb));
            pump();
        });
    }

    private void pump() {
        if (busy) return;
        Render r = pending.poll();
        if (r == null) return;
        busy = true;
        current = r;
        doRender(r);
    }

    /** Settle a job: report, free the slot, and start the next queued render. Nulls `current`
     *  only if it is still this job. */
    private void finish(Render r, Bitmap bmp, String error) {
        if (current == r) current = null;
        busy = false;
        // A throwing callback is swallowed so the queue keeps moving.
        try { r.cb.done(bmp, error); } catch (Exception ignored) {}
        // Posted rather than called directly, so the next job starts after the current callback
        // stack unwinds and a callback cannot re-enter pump.
        MAIN.post(this::pump);
    }

    /**
     * The WebView's render process is gone. Remove and destroy that WebView; if it is ours,
     * drop it so the next render builds a new one, and fail the current and all queued jobs.
     */
    boolean rendererGone(WebView gone, boolean crashed) {
        final String reason = crashed
                ? "توقف محرك رسم الفاتورة فجأة"
                : "أوقف النظام محرك رسم الفاتورة لنقص الذاكرة";
        final boolean ours = gone != null && gone == view;
        if (ours) view = null;
        if (gone != null) {
            try {
                ViewParent parent = gone.getParent();
                if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(gone);
            } catch (Throwable ignored) {}
            try { gone.destroy(); } catch (Throwable ignored) {}
        }
        if (!ours) return true;

        List<Render> doomed = new ArrayList<>();
        final Render active = current;
        // An active job that is already settled has reported or is reporting through its own path.
        // It is skipped so its callback never runs twice.
        if (active != null && active.settle()) doomed.add(active);
        Render queued;
        while ((queued = pending.poll()) != null) {
            queued.settle();
            doomed.add(queued);
        }

        // Report every affected request to the bridge by its own URL (the dead WebView is not
        // queried), or once without a URL when nothing was pending; then fail each job.
        for (Render job : doomed) PrinterJsBridge.renderFailed(job.url, reason);
        if (doomed.isEmpty()) PrinterJsBridge.renderFailed(null, reason);
        for (Render job : doomed) finish(job, null, reason + " — أعد الطباعة");
        // Always returns true so the WebView reports the loss as handled instead of the app
        // process being killed.
        return true;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static final int LOAD_TIMEOUT_MS = 15000;
    private static final int SETTLE_MS = 700;
    private static final float PRINTER_DPI = 203f;
    private static final float CSS_DPI = 96f;
    /** Blank rows kept below the last inked row when trimming. */
    static final int TRAIL_ROWS = 24;

    /** CSS-px width matching a printer-dot width (203 dpi printer, 96 dpi CSS). */
    static int cssWidth(int dots) { return Math.round(dots * CSS_DPI / PRINTER_DPI); }

    /** Script adding a stylesheet that pins the page and print format to the given CSS width,
     *  hides page chrome and forces black text. */
    private static String injectCss(int cssW) {
        return "(function(){var s=document.createElement('style');"
                + "s.textContent='html,body{margin:0!important;padding:0!important;background:#fff!important;width:"
                + cssW + "px!important;overflow:visible!important}"
                + ".action-banner,.print-hide,#footer-html{display:none!important}"
                + ".print-format-gutter{padding:0!important;margin:0!important}"
                + ".print-format{width:" + cssW + "px!important;max-width:" + cssW + "px!important;"
                + "padding:0!important;margin:0!important;min-height:0!important;"
                + "box-shadow:none!important;border:0!important;background:#fff!important}"
                + "*{-webkit-print-color-adjust:exact;color:#000!important}';"
                + "document.head.appendChild(s);})();";
    }

    /** Build the off-screen WebView once. enableSlowWholeDocumentDraw lets the whole
     *  document be drawn, not just the visible part. */
    private void ensureView() {
        if (view != null) return;
        // This only takes effect when called before the first WebView in the process is created.
        WebView.enableSlowWholeDocumentDraw();
        view = new WebView(act);
        view.setWebViewClient(new Client());
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // software layer for a full draw into a bitmap
        view.setVisibility(View.INVISIBLE);
        view.setBackgroundColor(Color.WHITE);
        // The view is attached at 1×1, which is why doRender measures and lays it out explicitly
        // before loading.
        act.addContentView(view, new ViewGroup.LayoutParams(1, 1));
    }

    /** The render body. Reuses the single long-lived view, rebinding its WebViewClient and
     *  timeout per job. */
    private void doRender(Render job) {
        final String url = job.url;
        final int dots = job.dots;
        try { ensureView(); } catch (Throwable t) {
            // Failing to create the WebView fails this print only.
            job.settle(); finish(job, null, "تعذّر إنشاء محرك الرسم: " + t.getClass().getSimpleName()); return;
        }
        // Captured locally: if rendererGone nulls the field, these callbacks still act on the view
        // they were bound to.
        final WebView v = view;
        final int cssW = cssWidth(dots);
        // Initial zoom (percent) that maps CSS px to printer dots.
        final int scale = Math.round(100f * PRINTER_DPI / CSS_DPI);

        job.timeout = () -> {
            if (!job.settle()) return; // render already settled
            try { v.stopLoading(); } catch (Exception ignored) {}
            finish(job, null, "انتهت مهلة تحميل صفحة الفاتورة");
        };

        // Replacing the client drops the previous job's client, so a late callback from an earlier
        // load cannot settle this job.
        v.setWebViewClient(new Client() {
            @Override public void onPageFinished(WebView vv, String url) {
                if (job.settled) return;
                // The final URL is not a printview page when the request was redirected, for
                // example to a login page.
                if (!isPrintview(url)) { job.settle(); finish(job, null, "لم تُفتح صفحة الفاتورة (حُوِّل الطلب) — تحقق من تسجيل الدخول"); return; }
                // Inject the narrow layout, then give it a moment to settle before measuring.
                vv.evaluateJavascript(injectCss(cssW), null);
                MAIN.postDelayed(() -> {
                    if (job.settled) return;
                    vv.evaluateJavascript(
                        "(function(){return Math.max(document.documentElement.scrollHeight,document.body?document.body.scrollHeight:0)})()",
                        hResult -> {
                            if (!job.settle()) return;
                            int cssH = 0;
                            // evaluateJavascript returns a JSON-encoded value, so the quotes are
                            // stripped before parsing. On failure cssH stays 0 and the content
                            // height is used instead.
                            try { cssH = (int) Math.ceil(Double.parseDouble(hResult.replace("\"", ""))); }
                            catch (Exception ignored) {}
                            if (cssH <= 0) cssH = vv.getContentHeight();
                            float ratio = vv.getScale() > 0 ? vv.getScale() : (scale / 100f);
                            // Example: cssH 1000 at the fallback ratio of about 2.11 gives about
                            // 2110 rows.
                            int fullH = (int) Math.ceil(cssH * ratio);
                            if (fullH <= 0) { finish(job, null, "الصفحة فارغة"); return; }

                            boolean clipped = false;
                            // At 384 dots wide, 12000 ARGB rows take 384 × 12000 × 4 = 18,432,000
                            // bytes, and encode copies them again as an int array.
                            if (fullH > MAX_HEIGHT_PX) { fullH = MAX_HEIGHT_PX; clipped = true; }
                            try {
                                // Lay out at full height, then snapshot the whole document.
                                vv.measure(View.MeasureSpec.makeMeasureSpec(dots, View.MeasureSpec.EXACTLY),
                                           View.MeasureSpec.makeMeasureSpec(fullH, View.MeasureSpec.EXACTLY));
                                vv.layout(0, 0, dots, fullH);
                                Bitmap bmp = Bitmap.createBitmap(dots, fullH, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bmp);
                                canvas.drawColor(Color.WHITE);
                                vv.draw(canvas);
                                // Trim the blank bottom; if that fails the full bitmap still prints.
                                try { bmp = trimBottom(bmp); } catch (Throwable ignored) {}
                                // A clipped page is still a success, reported with a "clipped" note.
                                finish(job, bmp, clipped ? "clipped" : null);
                            } catch (Throwable t) {
                                finish(job, null, "فشل رسم الفاتورة: " + t.getClass().getSimpleName());
                            }
                        });
                }, SETTLE_MS);
            }
            @Override public void onReceivedError(WebView vv, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame failure fails the print; a broken image or script on the page
                // does not.
                if (req != null && req.isForMainFrame() && job.settle())
                    finish(job, null, "تعذّر تحميل صفحة الفاتورة من الخادم");
            }
            @Override public void onReceivedHttpError(WebView vv, WebResourceRequest req, WebResourceResponse res) {
                if (req != null && req.isForMainFrame() && res != null && res.getStatusCode() >= 400 && job.settle()) {
                    try { vv.stopLoading(); } catch (Exception ignored) {}
                    finish(job, null, "رفض الخادم فتح الفاتورة (رمز " + res.getStatusCode() + ") — تحقق من تسجيل الدخول");
                }
            }
        });

        // Armed before loadUrl so a load that never calls back still settles the job.
        MAIN.postDelayed(job.timeout, LOAD_TIMEOUT_MS);

        try {
            v.setInitialScale(scale);
            // Lay out at the dot width and a probe height; the height is re-measured after load.
            v.measure(View.MeasureSpec.makeMeasureSpec(dots, View.MeasureSpec.EXACTLY),
                      View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, dots, 1000);
            v.loadUrl(url);
        } catch (Throwable t) {
            if (job.settle()) finish(job, null, "تعذّر بدء تحميل الفاتورة: " + t.getClass().getSimpleName());
        }
    }

    /** A render request: what to load, how wide, who to tell. Carrying its own timeout
     *  lets a late callback settle the right job even after the queue advanced. */
    private static final class Render {
        final String url; final int dots; final Callback cb;
        Runnable timeout; boolean settled;
        Render(String u, int d, Callback c) { url = u; dots = d; cb = c; }
        /** Settle exactly once; returns false if already settled (then do nothing). */
        boolean settle() {
            if (settled) return false;
            settled = true;
            // Cancels the pending timeout so it cannot fire for a job that has already been
            // reported.
            if (timeout != null) MAIN.removeCallbacks(timeout);
            return true;
        }
    }

    /** Base client: routes a lost render process to rendererGone. */
    private class Client extends WebViewClient {
        @Override
        public boolean onRenderProcessGone(WebView gone, RenderProcessGoneDetail detail) {
            return rendererGone(gone, detail == null || detail.didCrash());
        }
    }

    /** Convert a bitmap to ESC/POS (init, GS v 0 raster bands, feed/cut tail), then neutralize
     *  realtime-command byte pairs inside the raster data. */
    public static byte[] toEscPos(Bitmap bmp, boolean cut, int cutCmd) {
        byte[] r = encode(bmp, cut, cutCmd);
        neutralizeRealtime(r);
        return r;
    }

    /** Inside each GS v 0 raster payload, replace the DLE of any DLE EOT / DLE ENQ / DLE DC4
     *  pair with NUL so a printer cannot take image bytes as a realtime command. Bytes outside
     *  raster payloads are left untouched. */
    static void neutralizeRealtime(byte[] r) {
        int i = 0;
        // Needs eight readable bytes: GS v 0, the mode byte (not read), then width and height as
        // little-endian pairs.
        while (i + 7 < r.length) {
            if ((r[i] & 0xFF) == 0x1D && (r[i + 1] & 0xFF) == 0x76 && (r[i + 2] & 0xFF) == 0x30) {
                int wl = (r[i + 4] & 0xFF) | ((r[i + 5] & 0xFF) << 8);
                int hl = (r[i + 6] & 0xFF) | ((r[i + 7] & 0xFF) << 8);
                i += 8;
                // The product is computed as a long so a large width times height cannot overflow
                // int. The end is capped at the array length so a truncated band never reads past
                // the buffer.
                int end = (int) Math.min(r.length, i + (long) wl * hl);
                // The i + 1 < end bound keeps both bytes of a pair inside one payload. The band's
                // last byte is never changed on account of a byte beyond it.
                for (; i + 1 < end; i++) {
                    if (r[i] == 0x10) {
                        byte b1 = r[i + 1];
                        if (b1 == 0x04 || b1 == 0x05 || b1 == 0x14) {
                            r[i] = 0x00; // NUL is inert
                        }
                    }
                }
                i = end;
                continue;
            }
            i += 1;
        }
    }

    /** Height up to and including the lowest row that has an inked pixel; 0 if none. */
    static int inkHeight(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] row = new int[w];
        for (int y = h - 1; y >= 0; y--) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                int c = row[x];
                // Same ink test as encode (alpha at least 128, luminance at most 200), so trimming
                // never cuts a row that would print.
                if (((c >>> 24) & 0xFF) >= 128
                        && ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000 <= 200) {
                    return y + 1;
                }
            }
        }
        return 0;
    }

    /** Cut the blank bottom, keeping TRAIL_ROWS rows below the last ink. */
    static Bitmap trimBottom(Bitmap bmp) {
        int ink = inkHeight(bmp);
        int h = bmp.getHeight();
        if (ink != 0) {
            ink += TRAIL_ROWS;
            // Example: lowest ink on row 599 gives 600 + 24 = 624 rows. If that is not shorter
            // than the bitmap, it is returned unchanged.
            if (ink < h) {
                Bitmap trimmed = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), ink);
                // The source is recycled only when a new bitmap came back. The caller must use the
                // returned bitmap, never the argument.
                if (trimmed != bmp) {
                    bmp.recycle();
                }
                return trimmed;
            }
        }
        return bmp;
    }

    private static byte[] encode(Bitmap src, boolean cut, int cutCmd) {
        int w = src.getWidth(), h = src.getHeight();
        // Rows are padded to whole bytes: 384 dots → 48 bytes, 385 dots → 49.
        int bytesPerRow = (w + 7) / 8;
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        final int[] BAYER = { 0, 8, 2, 10, 12, 4, 14, 6, 3, 11, 1, 9, 15, 7, 13, 5 };

        ByteArrayOutputStream out = new ByteArrayOutputStream(bytesPerRow * h + 64);

        // ESC @ — initialize the printer.
        out.write(0x1B); out.write(0x40);
        // ESC a 0 — left align.
        out.write(0x1B); out.write(0x61); out.write(0x00);

        // GS v 0 raster, in bands of up to 128 rows.
        int bandHeight = 128;
        for (int y0 = 0; y0 < h; y0 += bandHeight) {
            int bh = Math.min(bandHeight, h - y0);
            out.write(0x1D); out.write(0x76); out.write(0x30); out.write(0x00);
            out.write(bytesPerRow & 0xFF); out.write((bytesPerRow >> 8) & 0xFF);
            out.write(bh & 0xFF); out.write((bh >> 8) & 0xFF);
            byte[] row = new byte[bytesPerRow];
            for (int y = y0; y < y0 + bh; y++) {
                Arrays.fill(row, (byte) 0);
                int row0 = y * w;
                for (int x = 0; x < w; x++) {
                    int c = px[row0 + x];
                    if (((c >>> 24) & 0xFF) < 128) continue; // transparent → blank
                    int lum = ((c >> 16 & 0xFF) * 299 + (c >> 8 & 0xFF) * 587 + (c & 0xFF) * 114) / 1000;
                    // Dark is solid, above 200 is blank, between is ordered-dithered.
                    boolean ink = lum < 60
                            || (lum <= 200 && lum < (BAYER[(y & 3) * 4 + (x & 3)] + 0.5f) * 8.75f + 60f);
                    // Most significant bit is the leftmost pixel: x = 0 sets 0x80.
                    if (ink) row[x >> 3] |= (byte) (0x80 >> (x & 7));
                }
                out.write(row, 0, bytesPerRow);
            }
        }

        writeTail(out, cut, cutCmd);
        return out.toByteArray();
    }

    /**
     * Tail emitted after the last raster band: ESC J 120 plus three line feeds when not cutting
     * or for cut modes 3, 4 and 5, then the cut command for the mode.
     */
    static void writeTail(ByteArrayOutputStream out, boolean cut, int cutCmd) {
        // Modes 2 and the default use GS V 65/66, which feed to the cut position themselves, so
        // they get no extra feed.
        if (!cut || cutCmd == 3 || cutCmd == 4 || cutCmd == 5) {
            out.write(0x1B); out.write(0x4A); out.write(0x78); out.write('\n'); out.write('\n'); out.write('\n');
        }
        if (!cut) return;
        switch (cutCmd) {
            case 2: out.write(0x1D); out.write('V'); out.write(0x41); out.write(0x00); break; // GS V 65 0
            case 3: out.write(0x1D); out.write('V'); out.write(0x00); break;                 // GS V 0 full cut
            case 4: out.write(0x1D); out.write('V'); out.write(0x01); break;                 // GS V 1 partial cut
            case 5: out.write(0x1B); out.write('i'); break;                                  // ESC i
            default: out.write(0x1D); out.write('V'); out.write(0x42); out.write(0x00); break; // GS V 66 0 feed+cut
        }
    }

    /**
     * Draw text lines centered on a white bitmap of the given width, one line per row of
     * 1.55 × text size; over-wide lines are shortened.
     */
    public static Bitmap textBitmap(String[] lines, int width, int textSize) {
        Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        pt.setColor(Color.BLACK);
        pt.setTextSize(textSize);
        pt.setTextAlign(Paint.Align.CENTER);
        // Example: textSize 24 gives 37-px lines; three lines make a 127-px bitmap with the first
        // baseline at 32.
        int line = (int) (textSize * 1.55f);
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(lines.length * line + 16, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int y = textSize + 8;
        for (String text : lines) {
            if (text != null && !text.isEmpty()) {
                while (pt.measureText(text) > width - 16 && text.length() > 3) text = text.substring(0, text.length() - 2);
                canvas.drawText(text, width / 2f, y, pt);
            }
            // Null or empty lines still advance, leaving a blank row.
            y += line;
        }
        return bitmap;
    }
}
