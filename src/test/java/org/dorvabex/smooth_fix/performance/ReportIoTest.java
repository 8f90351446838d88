/*
 * Checks report writing at two levels. ReportIo.checkpoint either writes JSON at once or hands it
 * to a background queue, depending on config, size and durability. BoundedReportQueue is tested
 * directly with a writer that records each value and can be held back by a latch. The queue tests
 * cover copying at submit, timeouts when full, frame-time deferral of non-durable entries,
 * closing, and write failure.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportIoTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void config() {
        System.setProperty("fabric.gameDir", dir.toString());
        // A 1 MiB queue limit means the 1 << 20 character report in
        // oversizedReportIsWrittenDirectly, plus its JSON wrapping, is too large to queue.
        SmoothFixConfig.get().reportQueueMiB = 1;
    }

    /**
     * Parses the file as a JSON object and returns its "value" string.
     */
    private static String read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("value").getAsString();
    }

    @Test
    void checkpointWritesJsonDirectlyAndThroughTheQueue() throws Exception {
        SmoothFixConfig.get().backgroundReportIo = false;
        ReportIo.checkpoint(dir.resolve("direct.json"), Map.of("value", "direct"), false);
        assertEquals("direct", read(dir.resolve("direct.json")));
        // With background IO off the file is written before checkpoint returns and no queue metric
        // exists yet.
        assertEquals(Map.of(), ReportIo.metrics());

        SmoothFixConfig.get().backgroundReportIo = true;
        // durable=true: the file is already there on return, with no drain.
        ReportIo.checkpoint(dir.resolve("durable.json"), Map.of("value", "durable"), true);
        assertEquals("durable", read(dir.resolve("durable.json")));
        ReportIo.checkpoint(dir.resolve("later.json"), Map.of("value", "later"), false);
        ReportIo.drain();
        assertEquals("later", read(dir.resolve("later.json")));
        // Both the durable and the later report went through the queue, so written is 2.
        assertEquals(2L, ReportIo.metrics().get("written"));
        // No later.json.tmp is left behind once drain returns.
        assertFalse(Files.exists(dir.resolve("later.json.tmp")));
    }

    @Test
    void oversizedReportIsWrittenDirectly() throws Exception {
        SmoothFixConfig.get().backgroundReportIo = true;
        // The small checkpoint first makes sure the submitted metric exists, since unboxing a
        // missing one into a long would throw.
        ReportIo.checkpoint(dir.resolve("small.json"), Map.of("value", "small"), true);
        long submitted = ReportIo.metrics().get("submitted");
        ReportIo.checkpoint(dir.resolve("big.json"), Map.of("value", "x".repeat(1 << 20)), false);
        assertEquals(1 << 20, read(dir.resolve("big.json")).length());
        // submitted did not change, yet the file holds all 1 << 20 characters, so the oversized
        // report bypassed the queue.
        assertEquals(submitted, ReportIo.metrics().get("submitted"));
    }

    /** A queue whose writer records each report's value once the gate opens. */
    private static BoundedReportQueue queue(int capacity, long budget, long deferral, CountDownLatch gate, List<Object> written) {
        // The constructor takes deferral before budget, the reverse of this helper's parameter
        // order; the second argument, 1 << 20, is the limit that the 1 MiB byte array in
        // queueCopiesAtSubmitAndTimesOutWhenFull runs into.
        return new BoundedReportQueue(capacity, 1 << 20, deferral, budget, (path, report) -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                // The writer may throw IOException but not InterruptedException, so the interrupt
                // is wrapped.
                throw new IOException(e);
            }
            written.add(((Map<?, ?>) report).get("value"));
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void queueCopiesAtSubmitAndTimesOutWhenFull() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        List<Object> written = new ArrayList<>();
        // Capacity 1 with zero budget and deferral: one entry held at the closed gate fills the
        // queue.
        BoundedReportQueue queue = queue(1, 0, 0, gate, written);
        float[] floats = {1.5f};
        Map<String, Object> report = new HashMap<>(Map.of("value", new ArrayList<>(List.of("a", floats))));
        CompletableFuture<Void> done = queue.submit(dir.resolve("a"), report, false, 100);
        ((List<Object>) report.get("value")).add("changed");
        // These changes after submit do not reach the writer: it sees 2 list elements and 1.5f, so
        // submit copied the list and the float array.
        floats[0] = 99f;
        // With the slot still taken, a second submit waits 50 ms and throws IOException, and
        // awaitIdle times out the same way.
        assertThrows(IOException.class, () -> queue.submit(dir.resolve("b"), Map.of("value", "b"), false, 50));
        assertThrows(IOException.class, () -> queue.awaitIdle(50));
        gate.countDown();
        done.get(5, TimeUnit.SECONDS);
        List<?> copied = (List<?>) written.get(0);
        assertEquals(2, copied.size());
        assertEquals(1.5f, ((float[]) copied.get(1))[0]);
        // The size check throws SnapshotLimitException from submit itself rather than failing the
        // future.
        assertThrows(BoundedReportQueue.SnapshotLimitException.class,
                () -> queue.submit(dir.resolve("c"), Map.of("value", new byte[1 << 20]), false, 50));
    }

    @Test
    void nonDurableEntriesWaitForAFrameWithinBudgetAndDurableOnesNever() throws Exception {
        List<Object> written = new ArrayList<>();
        // Budget 1 ms (1,000,000 ns), deferral 30 s and an open gate: a non-durable entry waits
        // for a frame that fits the budget.
        BoundedReportQueue queue = queue(4, 1_000_000L, TimeUnit.SECONDS.toNanos(30), new CountDownLatch(0), written);
        CompletableFuture<Void> deferred = queue.submit(dir.resolve("a"), Map.of("value", "a"), false, 100);
        Thread.sleep(100);
        assertFalse(deferred.isDone());
        // A 5 ms frame is over the 1 ms budget, so the entry keeps waiting.
        queue.observeFrame(5_000_000L);
        Thread.sleep(50);
        assertFalse(deferred.isDone());
        // A 0.5 ms frame is within budget and releases it; the deferred metric shows 1.
        queue.observeFrame(500_000L);
        deferred.get(5, TimeUnit.SECONDS);
        assertEquals(1L, queue.metrics().get("deferred"));

        // A durable entry is written without any frame, after the deferred one.
        queue.submit(dir.resolve("b"), Map.of("value", "b"), true, 100).get(5, TimeUnit.SECONDS);
        assertEquals(List.of("a", "b"), written);
    }

    @Test
    void closeWritesWhatIsQueuedAndRefusesMore() throws Exception {
        List<Object> written = new ArrayList<>();
        BoundedReportQueue queue = queue(4, 1_000_000L, TimeUnit.SECONDS.toNanos(30), new CountDownLatch(0), written);
        CompletableFuture<Void> pending = queue.submit(dir.resolve("a"), Map.of("value", "a"), false, 100);
        // close writes the pending non-durable entry without any frame, then refuses every new
        // submit, durable ones included.
        queue.close(5_000);
        assertTrue(pending.isDone());
        assertEquals(List.of("a"), written);
        assertThrows(IOException.class, () -> queue.submit(dir.resolve("b"), Map.of("value", "b"), true, 100));
        // The writer always throws, so the future completes exceptionally and failed counts 1,
        // while awaitIdle still returns normally.
        BoundedReportQueue failing = new BoundedReportQueue(1, 1 << 20, 0, 0, (path, report) -> { throw new IOException("disk full"); });
        CompletableFuture<Void> failed = failing.submit(dir.resolve("c"), Map.of(), true, 100);
        failing.awaitIdle(5_000);
        assertTrue(failed.isCompletedExceptionally());
        assertEquals(1L, failing.metrics().get("failed"));
    }
}
