// Stand-in for the VPN core library (package io.nekohasekai.libbox, not served by any registry); see README.
// The network quality test: reads a config (JSON {"urls": {"small_https_download_url",
// "large_https_download_url", "https_upload_url"}}) from the given URL, then measures for real with
// timed HTTP requests: idle latency (small downloads on an idle link), download and upload capacity
// (bits per second moved by one large transfer), and responsiveness (round trips per minute of small
// downloads made while a transfer loads the link). Phases: 0 idle latency, 1 download, 2 upload.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class Quality {
    static final int IDLE = 0, DOWNLOAD = 1, UPLOAD = 2;

    private final CommandServer server;
    private String outbound;
    private final Set<Net.Conn> open = ConcurrentHashMap.newKeySet();
    private volatile boolean canceled;
    private long begin;
    private volatile long downloadCapacity, uploadCapacity;
    private volatile int idleLatencyMs, downloadRPM, uploadRPM, downloadAccuracy, uploadAccuracy, downloadRPMAccuracy, uploadRPMAccuracy;

    Quality(CommandServer server, String outbound) {
        this.server = server;
        this.outbound = outbound == null ? "" : outbound;
    }

    void cancel() {
        canceled = true;
        for (Net.Conn conn : open) conn.close();
    }

    void run(String configURL, boolean serial, int maxRuntimeSeconds, boolean http3, NetworkQualityTestHandler handler) {
        begin = System.nanoTime();
        long deadline = begin + Math.max(1, maxRuntimeSeconds) * 1_000_000_000L;
        try {
            if (http3) throw new IOException("HTTP/3 is not implemented by this core");
            if (server != null) outbound = server.direct(outbound);
            JSONObject urls = config(configURL);
            String small = urls.optString("small_https_download_url"), large = urls.optString("large_https_download_url"), upload = urls.optString("https_upload_url");
            if (small.isEmpty() || large.isEmpty() || upload.isEmpty()) throw new IOException("config names no small/large download or upload URL");
            progress(handler, IDLE);
            List<Long> idle = new ArrayList<>();
            for (int i = 0; i < 5 && System.nanoTime() < deadline; i++) idle.add(probe(small));
            Collections.sort(idle);
            idleLatencyMs = idle.isEmpty() ? 0 : (int) Math.max(1, idle.get(idle.size() / 2) / 1_000_000);
            progress(handler, IDLE);
            if (serial) {
                long middle = System.nanoTime() + (deadline - System.nanoTime()) / 2;
                load(handler, DOWNLOAD, large, small, middle);
                load(handler, UPLOAD, upload, small, deadline);
            } else {
                Thread down = CommandServer.daemon(() -> load(handler, DOWNLOAD, large, small, deadline), "core-network-quality-download");
                down.start();
                load(handler, UPLOAD, upload, small, deadline);
                down.join();
            }
            check();
            NetworkQualityResult result = new NetworkQualityResult();
            result.setDownloadCapacity(downloadCapacity);
            result.setUploadCapacity(uploadCapacity);
            result.setDownloadRPM(downloadRPM);
            result.setUploadRPM(uploadRPM);
            result.setIdleLatencyMs(idleLatencyMs);
            result.setDownloadCapacityAccuracy(downloadAccuracy);
            result.setUploadCapacityAccuracy(uploadAccuracy);
            result.setDownloadRPMAccuracy(downloadRPMAccuracy);
            result.setUploadRPMAccuracy(uploadRPMAccuracy);
            if (server != null) server.log(CommandServer.INFO, "network quality: download " + Libbox.formatBytes(downloadCapacity / 8) + "/s, upload " + Libbox.formatBytes(uploadCapacity / 8) + "/s, idle latency " + idleLatencyMs + " ms");
            handler.onResult(result);
        } catch (Exception e) {
            if (!canceled) handler.onError("network quality: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        } finally {
            for (Net.Conn conn : open) conn.close();
        }
    }

    private void check() throws IOException {
        if (canceled) throw new IOException("canceled");
    }

    private Net.Conn request(String method, String url, long length) throws IOException {
        check();
        Net.Conn conn = Net.request(server, outbound, method, url, length, 5000);
        open.add(conn);
        if (canceled) conn.close();
        return conn;
    }

    private void close(Net.Conn conn) {
        conn.close();
        open.remove(conn);
    }

    private JSONObject config(String url) throws Exception {
        Net.Conn conn = request("GET", url, -1);
        try {
            int code = Net.readHead(conn);
            if (code != 200) throw new IOException("config " + url + ": HTTP " + code);
            String body = new String(Net.readBody(conn, 65536), StandardCharsets.UTF_8);
            try {
                return new JSONObject(body).getJSONObject("urls");
            } catch (org.json.JSONException e) {
                throw new IOException("config " + url + " is not a test config: " + e.getMessage());
            }
        } finally {
            close(conn);
        }
    }

    /** One small download on a fresh connection; returns its round trip in nanoseconds. */
    private long probe(String url) throws IOException {
        long start = System.nanoTime();
        Net.Conn conn = request("GET", url, -1);
        try {
            int code = Net.readHead(conn);
            if (code != 200) throw new IOException(url + ": HTTP " + code);
            Net.readBody(conn, 1 << 20);
            return System.nanoTime() - start;
        } finally {
            close(conn);
        }
    }

    /** Loads the link with one transfer until the given time, probing its responsiveness meanwhile. */
    private void load(NetworkQualityTestHandler handler, int phase, String url, String small, long until) {
        List<Long> probes = Collections.synchronizedList(new ArrayList<>());
        Thread prober = CommandServer.daemon(() -> {
            while (!canceled && System.nanoTime() < until) {
                try {
                    probes.add(probe(small));
                    Thread.sleep(50);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }, "core-network-quality-probe");
        long start = System.nanoTime(), bytes = 0, reported = start;
        Net.Conn conn = null;
        try {
            conn = request(phase == UPLOAD ? "POST" : "GET", url, phase == UPLOAD ? 1L << 40 : -1);
            if (phase == DOWNLOAD && Net.readHead(conn) != 200) throw new IOException(url + ": not a download");
            prober.start();
            byte[] buffer = new byte[65536];
            for (long now; (now = System.nanoTime()) < until && !canceled; ) {
                conn.socket.setSoTimeout((int) Math.max(1, (until - now) / 1_000_000));
                if (phase == UPLOAD) {
                    conn.out.write(buffer);
                    bytes += buffer.length;
                } else {
                    int n = conn.in.read(buffer);
                    if (n < 0) break;
                    bytes += n;
                }
                if (now - reported > 250_000_000L) {
                    reported = now;
                    measure(phase, bytes, now - start, probes);
                    progress(handler, phase);
                }
            }
        } catch (IOException e) {
            // the link ended early: what was moved until then counts
        } finally {
            if (conn != null) close(conn);
        }
        try {
            prober.join(2000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        measure(phase, bytes, System.nanoTime() - start, probes);
        if (!canceled) progress(handler, phase);
    }

    private void measure(int phase, long bytes, long nanos, List<Long> probes) {
        long capacity = nanos <= 0 ? 0 : (long) (bytes * 8e9 / nanos);
        int accuracy = nanos >= 2_000_000_000L ? 2 : nanos >= 500_000_000L ? 1 : 0;
        long sum = 0;
        List<Long> copy;
        synchronized (probes) { copy = new ArrayList<>(probes); }
        for (long p : copy) sum += p;
        int rpm = copy.isEmpty() ? 0 : (int) Math.min(Integer.MAX_VALUE, 6e10 * copy.size() / Math.max(1, sum));
        int rpmAccuracy = copy.size() >= 8 ? 2 : copy.size() >= 3 ? 1 : 0;
        if (phase == UPLOAD) {
            uploadCapacity = capacity;
            uploadAccuracy = accuracy;
            uploadRPM = rpm;
            uploadRPMAccuracy = rpmAccuracy;
        } else {
            downloadCapacity = capacity;
            downloadAccuracy = accuracy;
            downloadRPM = rpm;
            downloadRPMAccuracy = rpmAccuracy;
        }
    }

    private synchronized void progress(NetworkQualityTestHandler handler, int phase) {
        if (canceled) return;
        NetworkQualityProgress progress = new NetworkQualityProgress();
        progress.setPhase(phase);
        progress.setDownloadCapacity(downloadCapacity);
        progress.setUploadCapacity(uploadCapacity);
        progress.setDownloadRPM(downloadRPM);
        progress.setUploadRPM(uploadRPM);
        progress.setIdleLatencyMs(idleLatencyMs);
        progress.setElapsedMs((System.nanoTime() - begin) / 1_000_000);
        progress.setDownloadCapacityAccuracy(downloadAccuracy);
        progress.setUploadCapacityAccuracy(uploadAccuracy);
        progress.setDownloadRPMAccuracy(downloadRPMAccuracy);
        progress.setUploadRPMAccuracy(uploadRPMAccuracy);
        handler.onProgress(progress);
    }
}
