package org.dorvabex.smooth_fix.performance;

import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Writes report snapshots on one daemon thread, in submission order, within a bound on entries
 * and on estimated bytes. With a frame budget, a non-durable entry waits for a frame within that
 * budget, or for the maximum deferral, before it is written.
 */
final class BoundedReportQueue {
    /** Thrown when one snapshot alone is larger than the queue's memory bound. */
    static final class SnapshotLimitException extends IOException {
        SnapshotLimitException(String message) { super(message); }
    }

    @FunctionalInterface
    interface Writer { void write(Path path, Object report) throws IOException; }

    private record Entry(Path path, Object report, long bytes, boolean durable, long submitted,
                         CompletableFuture<Void> done) {}

    private final int capacity;
    private final long memoryBytes;
    private final long maximumDeferralNanos;
    private final long frameBudgetNanos;
    private final Writer writer;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition changed = lock.newCondition();
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    private final Thread thread;
    private long queuedBytes;
    private int queuedDurable;
    private int draining;
    private boolean closed;
    private long lastFrameWithinBudget;
    private long submitted;
    private long written;
    private long failed;
    private long deferred;

    BoundedReportQueue(int capacity, long memoryBytes, long maximumDeferralNanos, long frameBudgetNanos, Writer writer) {
        this.capacity = capacity;
        this.memoryBytes = memoryBytes;
        this.maximumDeferralNanos = maximumDeferralNanos;
        this.frameBudgetNanos = frameBudgetNanos;
        this.writer = writer;
        // Earlier than any entry, so no entry counts as released before a frame is observed.
        lastFrameWithinBudget = System.nanoTime() - 1;
        thread = new Thread(this::run, "smooth_fix-report-writer");
        thread.setDaemon(true);
        thread.start();
    }

    /** Copies the report at once; the future completes when the copy has been written. */
    CompletableFuture<Void> submit(Path path, Map<String, Object> report, boolean durable, long timeoutMillis) throws IOException {
        long[] size = new long[1];
        Object copy = copy(report, size);
        if (size[0] > memoryBytes) throw new SnapshotLimitException("Report snapshot of about " + size[0] + " bytes exceeds the queue bound");
        Entry entry = new Entry(path, copy, size[0], durable, System.nanoTime(), new CompletableFuture<>());
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        lock.lock();
        try {
            while (!closed && (entries.size() >= capacity || queuedBytes + entry.bytes > memoryBytes)) {
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new IOException("Report queue stayed full for " + timeoutMillis + " ms");
                changed.awaitNanos(left);
            }
            if (closed) throw new IOException("Report queue is closed");
            entries.add(entry);
            queuedBytes += entry.bytes;
            if (durable) queuedDurable++;
            submitted++;
            changed.signalAll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for report queue room", e);
        } finally {
            lock.unlock();
        }
        return entry.done;
    }

    /** Reports a frame time; one within the budget releases deferred entries. */
    void observeFrame(long nanos) {
        if (frameBudgetNanos <= 0 || nanos > frameBudgetNanos) return;
        lock.lock();
        try {
            lastFrameWithinBudget = System.nanoTime();
            changed.signalAll();
        } finally {
            lock.unlock();
        }
    }

    Map<String, Long> metrics() {
        lock.lock();
        try {
            Map<String, Long> out = new LinkedHashMap<>();
            out.put("submitted", submitted);
            out.put("written", written);
            out.put("failed", failed);
            out.put("deferred", deferred);
            out.put("queued", (long) entries.size());
            out.put("queuedBytes", queuedBytes);
            return out;
        } finally {
            lock.unlock();
        }
    }

    /** Returns once nothing is queued or being written; deferred entries are written at once meanwhile. */
    void awaitIdle(long timeoutMillis) throws IOException {
        lock.lock();
        try {
            draining++;
            changed.signalAll();
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
            while (!entries.isEmpty()) {
                long left = deadline - System.nanoTime();
                if (left <= 0) throw new IOException("Report queue did not become idle in " + timeoutMillis + " ms");
                changed.awaitNanos(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while draining the report queue", e);
        } finally {
            draining--;
            lock.unlock();
        }
    }

    /** Refuses new entries, writes what is queued and stops the writer thread. */
    void close(long timeoutMillis) throws IOException {
        lock.lock();
        try {
            closed = true;
            changed.signalAll();
        } finally {
            lock.unlock();
        }
        try {
            thread.join(Math.max(1L, timeoutMillis));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while closing the report queue", e);
        }
        if (thread.isAlive()) throw new IOException("Report queue did not finish in " + timeoutMillis + " ms");
    }

    private void run() {
        while (true) {
            Entry entry;
            lock.lock();
            try {
                boolean counted = false;
                while (true) {
                    if (entries.isEmpty()) {
                        if (closed) return;
                        changed.await();
                        continue;
                    }
                    long waited = System.nanoTime() - entries.peek().submitted;
                    // Durable entries, and entries queued behind one, a drain or a close never wait.
                    if (frameBudgetNanos <= 0 || closed || draining > 0 || queuedDurable > 0
                            || lastFrameWithinBudget - entries.peek().submitted >= 0 || waited >= maximumDeferralNanos) break;
                    if (!counted) deferred++;
                    counted = true;
                    changed.awaitNanos(maximumDeferralNanos - waited);
                }
                // The entry stays queued while it is written, so it still counts as queued work.
                entry = entries.peek();
            } catch (InterruptedException e) {
                continue;
            } finally {
                lock.unlock();
            }
            Throwable failure = null;
            try {
                writer.write(entry.path, entry.report);
            } catch (Throwable t) {
                failure = t;
            }
            // Completed before the entry leaves the queue, so awaitIdle and close return after it.
            if (failure == null) entry.done.complete(null); else entry.done.completeExceptionally(failure);
            lock.lock();
            try {
                entries.poll();
                queuedBytes -= entry.bytes;
                if (entry.durable) queuedDurable--;
                if (failure == null) written++; else failed++;
                changed.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /** Deep copy of maps, collections and arrays; adds an estimate of the copy's bytes to size[0]. */
    private static Object copy(Object value, long[] size) {
        size[0] += 16;
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) out.put(copy(e.getKey(), size), copy(e.getValue(), size));
            size[0] += 32L * map.size();
            return out;
        }
        if (value instanceof Collection<?> collection) {
            List<Object> out = new ArrayList<>(collection.size());
            for (Object item : collection) out.add(copy(item, size));
            size[0] += 8L * collection.size();
            return out;
        }
        if (value instanceof Object[] array) {
            List<Object> out = new ArrayList<>(array.length);
            for (Object item : array) out.add(copy(item, size));
            size[0] += 8L * array.length;
            return out;
        }
        // Every reference array is an Object[] and was copied above; only primitive arrays reach here.
        if (value != null && value.getClass().isArray()) {
            Class<?> type = value.getClass().getComponentType();
            int length = Array.getLength(value);
            size[0] += (long) length * (type == long.class || type == double.class ? 8
                    : type == int.class || type == float.class ? 4 : type == short.class || type == char.class ? 2 : 1);
            Object out = Array.newInstance(type, length);
            System.arraycopy(value, 0, out, 0, length);
            return out;
        }
        if (value instanceof CharSequence text) { size[0] += 40 + 2L * text.length(); return text.toString(); }
        return value;
    }
}
