/*
 * Process-wide tallies of successful closed reads, the bytes they consumed and failed
 * read-or-close attempts, updated lock-free through atomics and returned as an immutable map.
 */
package org.dorvabex.smooth_fix.performance;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class SortilegeResourceCounters {
    private static final AtomicLong CLOSED = new AtomicLong();
    private static final AtomicLong BYTES = new AtomicLong();
    private static final AtomicLong FAILED = new AtomicLong();

    private SortilegeResourceCounters() {
    }

    public static void closed(int bytes) {
        CLOSED.incrementAndGet();
        // Each int byte count is added into a long, so the running total can exceed the int range.
        BYTES.addAndGet(bytes);
    }

    public static void failed() {
        FAILED.incrementAndGet();
    }

    /**
     * The three counters are read one after another, so a snapshot taken during updates can pair
     * counts from slightly different moments.
     */
    public static Map<String, Long> snapshot() {
        return Map.of("successfulClosedReads", CLOSED.get(), "consumedBytes", BYTES.get(),
                "failedReadOrCloseAttempts", FAILED.get());
    }
}
