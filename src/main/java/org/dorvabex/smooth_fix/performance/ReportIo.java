/*
 * Writes diagnostic report maps as pretty-printed JSON, either directly on the calling thread or,
 * when both memoryOptimization and backgroundReportIo are enabled, through a background queue
 * created on the first queued checkpoint. The queue is given writeAtomic as its writer, so queued
 * and direct writes share the same temporary-file-then-publish step. observeFrame, metrics, drain
 * and shutdown read the volatile field without creating the queue, so before that first checkpoint
 * they do nothing or return an empty map.
 */
package org.dorvabex.smooth_fix.performance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dorvabex.smooth_fix.SmoothFix;
import org.dorvabex.smooth_fix.config.SmoothFixConfig;

public final class ReportIo {
    /**
     * serializeNulls keeps map entries whose value is null in the JSON instead of dropping them.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    private static volatile BoundedReportQueue queue;

    private ReportIo() {
    }

    /**
     * Synchronized so concurrent first callers build a single queue; config is read only here, so
     * later config edits do not resize it. Example: reportQueueMiB 200 clamps to 128 and becomes
     * 134,217,728 bytes, and reportMaximumDeferralMillis 2500 clamps to 1,000, giving
     * 1,000,000,000 ns.
     */
    private static synchronized BoundedReportQueue queue() {
        if (queue == null) {
            SmoothFixConfig config = SmoothFixConfig.get();
            queue = new BoundedReportQueue(
                    Math.max(1, Math.min(16, config.reportQueueCapacity)),
                    Math.max(1, Math.min(128, config.reportQueueMiB)) * 1024L * 1024L,
                    Math.max(0, Math.min(1_000, config.reportMaximumDeferralMillis)) * 1_000_000L,
                    config.adaptiveReportScheduling ? 8_333_333L : 0L,
                    ReportIo::writeAtomic);
        }
        return queue;
    }

    public static void checkpoint(Path path, Map<String, Object> report, boolean durable) throws IOException {
        if (!SmoothFixConfig.get().memoryOptimization || !SmoothFixConfig.get().backgroundReportIo) {
            writeAtomic(path, report);
            return;
        }
        BoundedReportQueue ownedQueue = queue();
        CompletableFuture<Void> future;
        try {
            future = ownedQueue.submit(path, report, durable, 5_000L);
        } catch (BoundedReportQueue.SnapshotLimitException oversized) {
            ownedQueue.awaitIdle(5_000L);
            writeAtomic(path, report);
            return;
        }
        // Failures are logged for every queued write, because a non-durable caller returns at once
        // and never sees the outcome.
        future.whenComplete((ignored, error) -> {
            if (error != null) {
                SmoothFix.LOGGER.error("Diagnostic report write failed for {}", path, error);
            }
        });
        if (durable) {
            try {
                // Blocks up to five seconds; on timeout the future is not cancelled, so the write
                // may still land after the IOException is thrown.
                future.get(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted report checkpoint", e);
            } catch (ExecutionException | TimeoutException e) {
                throw new IOException("Report checkpoint could not become durable", e);
            }
        }
    }

    public static void observeFrame(long nanos) {
        BoundedReportQueue active = queue;
        if (active != null) active.observeFrame(nanos);
    }

    /**
     * Reads adaptiveReportScheduling live, unlike queue construction, which read it once.
     */
    public static boolean active() {
        return queue != null && SmoothFixConfig.get().adaptiveReportScheduling;
    }

    public static Map<String, Long> metrics() {
        BoundedReportQueue active = queue;
        return active == null ? Map.of() : active.metrics();
    }

    public static void drain() {
        BoundedReportQueue active = queue;
        if (active != null) {
            try {
                active.awaitIdle(5_000L);
            } catch (IOException e) {
                SmoothFix.LOGGER.error("Diagnostic queue drain failed", e);
            }
        }
    }

    public static void shutdown() {
        BoundedReportQueue active = queue;
        if (active != null) {
            try {
                active.close(5_000L);
            } catch (IOException e) {
                SmoothFix.LOGGER.error("Diagnostic queue shutdown failed", e);
            }
        }
    }

    private static void writeAtomic(Path file, Object snapshot) throws IOException {
        // toAbsolutePath gives a bare file name a parent, so getParent is not null here.
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, GSON.toJson(snapshot), StandardCharsets.UTF_8);
        AtomicFilePublication.publish(temporary, file);
    }
}
