/*
 * Moves a JSON report as text frames. encode gzips the UTF-8 bytes, Base64-encodes them and cuts
 * the text into numbered "index/total:chunk" frames. Assembly accepts those frames strictly in
 * order, joins the chunks, and after the last one decodes, gunzips and strictly UTF-8-decodes the
 * report. Both sides cap the raw size at 8 MiB and the count at 128 frames, so every frame encode
 * can produce fits Assembly's header limits.
 */
package org.dorvabex.smooth_fix.benchmark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class BenchmarkReportTransfer {
    public static final int PART_ACTION = 8;
    public static final int PART_CHARS = 16_000;
    public static final int MAX_PARTS = 128;
    public static final int MAX_RAW_BYTES = 8 * 1024 * 1024;
    private BenchmarkReportTransfer() {}

    public static List<String> encode(String json) throws IOException {
        byte[] raw = json.getBytes(StandardCharsets.UTF_8);
        if (raw.length > MAX_RAW_BYTES) throw new IOException("Benchmark report exceeds raw byte bound; local report retained");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(raw); }
        String base64 = Base64.getEncoder().encodeToString(bytes.toByteArray());
        // Ceiling division, for example 32,001 Base64 chars give (32001 + 15999) / 16000 = 3
        // frames.
        int count = (base64.length() + PART_CHARS - 1) / PART_CHARS;
        if (count > MAX_PARTS) throw new IOException("Benchmark report exceeds transfer bound; local report retained");
        List<String> out = new ArrayList<>(count);
        // Only the last chunk can be shorter than PART_CHARS, e.g. "2/3:" followed by a single
        // char.
        for (int i = 0; i < count; i++) out.add(i + "/" + count + ":" + base64.substring(i * PART_CHARS, Math.min(base64.length(), (i + 1) * PART_CHARS)));
        return out;
    }

    /**
     * Accepts one ordered, gzip-bounded report and rejects ambiguous or oversized input.
     */
    public static final class Assembly {
        /**
         * Set at frame zero; the whole report must arrive within 30 seconds of it.
         */
        private long started;
        private final StringBuilder data = new StringBuilder();
        public void clear() {
            // trimToSize releases the buffer's capacity after a large report.
            phase = -1; count = 0; next = 0; data.setLength(0); data.trimToSize();
        }
        public String accept(int phase, String frame) throws IOException {
            try {
                int slash = frame.indexOf('/');
                int colon = frame.indexOf(':');
                // Allows at most three digits on each side, which is enough for "127/128:" (slash
                // at 3, colon at 7); colon <= slash + 1 rejects an empty total.
                if (slash < 1 || slash > 3 || colon <= slash + 1 || colon > 7)
                    throw new IOException("Invalid report fragment header");
                // parseInt throws NumberFormatException on non-digits, which the
                // IllegalArgumentException catch turns into an IOException.
                int index = Integer.parseInt(frame.substring(0, slash));
                int total = Integer.parseInt(frame.substring(slash + 1, colon));
                String content = frame.substring(colon + 1);
                if (total < 1 || total > MAX_PARTS || index < 0 || index >= total || content.isEmpty()
                        || content.length() > PART_CHARS)
                    throw new IOException("Invalid report fragment bounds");
                // next is zero only when no report is in progress, so frame zero resets phase,
                // count and the timer.
                if (next == 0) {
                    if (index != 0) throw new IOException("Report must begin at fragment zero");
                    this.phase = phase; count = total; started = System.nanoTime();
                }
                // Each later frame must carry the same phase and total and exactly the next index.
                if (phase != this.phase || total != count || index != next
                        || System.nanoTime() - started > 30_000_000_000L)
                    throw new IOException("Out-of-order, stale or interleaved report");
                data.append(content); next++;
                // Returns null until the final frame has arrived.
                if (next < count) return null;
                // A malformed Base64 string throws IllegalArgumentException here.
                byte[] compressed = Base64.getDecoder().decode(data.toString());
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = gzip.read(buffer)) != -1; ) {
                        // Checked before writing, so decompression stops as soon as the output
                        // would pass the cap instead of expanding the whole stream.
                        if (raw.size() + n > MAX_RAW_BYTES) throw new IOException("Expanded report exceeds byte bound");
                        raw.write(buffer, 0, n);
                    }
                }
                // A fresh decoder reports malformed UTF-8 as a CharacterCodingException rather
                // than replacing bad bytes.
                String value = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(raw.toByteArray())).toString();
                clear();
                return value;
            } catch (IOException | IllegalArgumentException failure) {
                // Every failure discards the partial report, so the sender must restart at frame
                // zero.
                clear();
                throw failure instanceof IOException io ? io : new IOException("Invalid benchmark report encoding", failure);
            }
        }
        /**
         * -1 means no phase yet; it is overwritten by frame zero.
         */
        private int phase = -1;
        private int count;
        private int next;
    }
}
