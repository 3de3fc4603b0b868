package com.galvoto.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Print jobs kept on disk and sent to their printers. A job is one file "<id>.json" (name,
 * time and each target's state) and one payload file "<id>.<n>.bin" per target. Each printer
 * has its own thread, so its jobs go out one at a time in order, and printers don't wait for
 * each other.
 */
final class PrintQueue {

    /** Called after every change of a job's state. */
    interface Listener { void changed(String jobId); }

    static final String PENDING = "pending", SENDING = "sending", DONE = "done",
            FAILED = "failed", UNCERTAIN = "uncertain";

    /** Finished jobs kept for the list; older ones are pruned with their files. */
    private static final int KEEP_FINISHED = 50;

    private final Context ctx;
    private final File dir;
    private final Listener listener;
    /** Jobs by id, oldest first. */
    private final TreeMap<Long, Job> jobs = new TreeMap<>();
    private final Map<String, ExecutorService> lanes = new HashMap<>();
    private long lastId = 0;

    private static final class Target {
        final String target;
        final int n;
        String status;
        String error = "";

        Target(String target, int n, String status) {
            this.target = target;
            this.n = n;
            this.status = status;
        }
    }

    private static final class Job {
        final long id;
        final String name;
        final long at;
        final List<Target> targets = new ArrayList<>();

        Job(long id, String name, long at) {
            this.id = id;
            this.name = name;
            this.at = at;
        }

        Target find(String target) {
            for (Target t : targets) if (t.target.equals(target)) return t;
            return null;
        }
    }

    PrintQueue(Context ctx, File dir, Listener listener) {
        this.ctx = ctx;
        this.dir = dir;
        this.listener = listener;
        dir.mkdirs();
    }

    /** Stores the job at once and sends each target's payload; returns the job id. */
    String submit(String name, LinkedHashMap<String, byte[]> payloads) throws IOException {
        Job job;
        synchronized (this) {
            long now = System.currentTimeMillis();
            lastId = Math.max(now, lastId + 1);
            job = new Job(lastId, name == null ? "" : name, now);
            int n = 0;
            for (Map.Entry<String, byte[]> e : payloads.entrySet()) {
                Target t = new Target(e.getKey(), n++, PENDING);
                writeFile(payloadFile(job.id, t.n), e.getValue());
                job.targets.add(t);
            }
            save(job);
            jobs.put(job.id, job);
            prune();
            for (Target t : job.targets) enqueue(job.id, t.target);
        }
        changed(job.id);
        return String.valueOf(job.id);
    }

    /** Reads the jobs back: a target that was sending becomes uncertain, a pending one is sent. */
    void restore() {
        File[] files = dir.listFiles((d, f) -> f.endsWith(".json"));
        if (files == null) return;
        List<Long> changedIds = new ArrayList<>();
        synchronized (this) {
            for (File f : files) {
                try {
                    JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    Job job = new Job(o.getLong("id"), o.optString("name"), o.optLong("at"));
                    if (jobs.containsKey(job.id)) continue;
                    JSONArray ts = o.getJSONArray("targets");
                    boolean interrupted = false;
                    for (int i = 0; i < ts.length(); i++) {
                        JSONObject to = ts.getJSONObject(i);
                        Target t = new Target(to.getString("target"), to.getInt("n"), to.getString("status"));
                        t.error = to.optString("error");
                        if (SENDING.equals(t.status)) {
                            t.status = UNCERTAIN;
                            t.error = "توقف التطبيق أثناء الإرسال";
                            interrupted = true;
                        }
                        job.targets.add(t);
                    }
                    if (interrupted) save(job);
                    jobs.put(job.id, job);
                    lastId = Math.max(lastId, job.id);
                    for (Target t : job.targets) if (PENDING.equals(t.status)) enqueue(job.id, t.target);
                    if (interrupted) changedIds.add(job.id);
                } catch (Exception ignored) {
                    // An unreadable job file is left as it is.
                }
            }
            prune();
        }
        for (long id : changedIds) changed(id);
    }

    /** The jobs as a JSON array, newest first, without payloads. */
    synchronized String listJobs() {
        JSONArray a = new JSONArray();
        try {
            for (Job job : jobs.descendingMap().values()) {
                JSONArray ts = new JSONArray();
                for (Target t : job.targets) {
                    ts.put(new JSONObject().put("target", t.target).put("status", t.status).put("error", t.error));
                }
                a.put(new JSONObject().put("id", String.valueOf(job.id)).put("name", job.name)
                        .put("at", job.at).put("targets", ts));
            }
        } catch (Exception ignored) { }
        return a.toString();
    }

    /** Jobs with a failed or uncertain target. */
    synchronized int failedCount() {
        int n = 0;
        for (Job job : jobs.values()) {
            for (Target t : job.targets) {
                if (FAILED.equals(t.status) || UNCERTAIN.equals(t.status)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    boolean reprint(String jobId, String target) {
        return reprint(jobId, target, false);
    }

    /** Sends the target (or, with none, every target that qualifies) again. */
    boolean reprint(String jobId, String target, boolean uncertainToo) {
        long id;
        synchronized (this) {
            Job job = job(jobId);
            if (job == null) return false;
            List<Target> chosen = new ArrayList<>();
            for (Target t : job.targets) {
                if (target != null && !target.isEmpty() && !t.target.equals(target)) continue;
                boolean again = DONE.equals(t.status) || FAILED.equals(t.status)
                        || (uncertainToo && UNCERTAIN.equals(t.status));
                if (again) chosen.add(t);
                else if (target != null && !target.isEmpty()) return false;
            }
            if (chosen.isEmpty()) return false;
            for (Target t : chosen) {
                t.status = PENDING;
                t.error = "";
            }
            save(job);
            for (Target t : chosen) enqueue(job.id, t.target);
            id = job.id;
        }
        changed(id);
        return true;
    }

    /** Removes the job and its files. */
    boolean dismiss(String jobId) {
        long id;
        synchronized (this) {
            Job job = job(jobId);
            if (job == null) return false;
            delete(job);
            id = job.id;
        }
        changed(id);
        return true;
    }

    /** Removes one target of the job, and the job once it has none. */
    boolean dismiss(String jobId, String target) {
        long id;
        synchronized (this) {
            Job job = job(jobId);
            Target t = job == null || target == null ? null : job.find(target);
            if (t == null) return false;
            job.targets.remove(t);
            payloadFile(job.id, t.n).delete();
            if (job.targets.isEmpty()) delete(job);
            else save(job);
            id = job.id;
        }
        changed(id);
        return true;
    }

    /** The cashier's answer for the uncertain targets: "done" (it printed) or "failed". */
    boolean resolve(String jobId, String status) {
        if (!DONE.equals(status) && !FAILED.equals(status)) return false;
        long id;
        synchronized (this) {
            Job job = job(jobId);
            if (job == null) return false;
            boolean any = false;
            for (Target t : job.targets) {
                if (!UNCERTAIN.equals(t.status)) continue;
                t.status = status;
                if (DONE.equals(status)) t.error = "";
                any = true;
            }
            if (!any) return false;
            save(job);
            id = job.id;
        }
        changed(id);
        return true;
    }

    /** The string as a JSON/JavaScript string literal; null as "". */
    static String q(String s) {
        if (s == null) return "\"\"";
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // '<' keeps "</script>" out; U+2028/9 end a line in older JavaScript.
                    if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /* ---------------- sending ---------------- */

    private void enqueue(long id, String target) {
        lanes.computeIfAbsent(target, k -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ione-print " + k);
            t.setDaemon(true);
            return t;
        })).execute(() -> sendOne(id, target));
    }

    private void sendOne(long id, String target) {
        File payload;
        synchronized (this) {
            Job job = jobs.get(id);
            Target t = job == null ? null : job.find(target);
            if (t == null || !PENDING.equals(t.status)) return;
            t.status = SENDING;
            save(job);
            payload = payloadFile(id, t.n);
        }
        changed(id);
        String status = DONE, error = "";
        try {
            PrinterCore.send(ctx, target, Files.readAllBytes(payload.toPath()));
        } catch (PrinterCore.SendFailed e) {
            status = e.started ? UNCERTAIN : FAILED;
            error = e.getMessage();
        } catch (Exception e) {
            status = FAILED;
            error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        }
        synchronized (this) {
            Job job = jobs.get(id);
            Target t = job == null ? null : job.find(target);
            if (t == null) return;  // dismissed meanwhile
            t.status = status;
            t.error = error;
            save(job);
        }
        changed(id);
    }

    private void changed(long id) {
        try {
            listener.changed(String.valueOf(id));
        } catch (Exception ignored) { }
    }

    /* ---------------- files ---------------- */

    private Job job(String jobId) {
        try {
            return jobId == null ? null : jobs.get(Long.parseLong(jobId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Drops the oldest finished jobs beyond KEEP_FINISHED. */
    private void prune() {
        int finished = 0;
        for (Job job : jobs.values()) if (finished(job)) finished++;
        Iterator<Job> it = jobs.values().iterator();
        while (finished > KEEP_FINISHED && it.hasNext()) {
            Job job = it.next();
            if (!finished(job)) continue;
            it.remove();
            deleteFiles(job);
            finished--;
        }
    }

    private static boolean finished(Job job) {
        for (Target t : job.targets) if (!DONE.equals(t.status)) return false;
        return true;
    }

    private void delete(Job job) {
        jobs.remove(job.id);
        deleteFiles(job);
    }

    private void deleteFiles(Job job) {
        for (Target t : job.targets) payloadFile(job.id, t.n).delete();
        new File(dir, job.id + ".json").delete();
    }

    private File payloadFile(long id, int n) {
        return new File(dir, id + "." + n + ".bin");
    }

    private void save(Job job) {
        try {
            JSONArray ts = new JSONArray();
            for (Target t : job.targets) {
                ts.put(new JSONObject().put("target", t.target).put("n", t.n)
                        .put("status", t.status).put("error", t.error));
            }
            JSONObject o = new JSONObject().put("id", job.id).put("name", job.name)
                    .put("at", job.at).put("targets", ts);
            File tmp = new File(dir, job.id + ".json.tmp");
            writeFile(tmp, o.toString().getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(new File(dir, job.id + ".json"))) tmp.delete();
        } catch (Exception ignored) { }
    }

    private static void writeFile(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
