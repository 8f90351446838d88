/*
 * Guards a single pending snapshot request. begin stores it with a fresh random run id and a
 * deadline, consume returns it only to the matching owner and run before that deadline, and expire
 * or cancel clear it. Every method reads or replaces the same pending field.
 */
package org.dorvabex.smooth_fix.benchmark;

import java.util.UUID;

/**
 * Holds at most one pending original-state snapshot request until it is consumed, expires or is cancelled.
 */
public final class BenchmarkBaselineGate<T> {
    /**
     * Added to the caller's now, so the deadline is 15 seconds later when now is in nanoseconds.
     */
    public static final long BUDGET_NANOS = 15_000_000_000L;

    public record Request<T>(UUID owner, UUID run, T payload, long expires) {}

    private Request<T> pending;

    public Request<T> begin(UUID owner, T payload, long now) {
        if (pending != null) throw new IllegalStateException("Original-state snapshot already pending");
        // The caller must keep the returned run id, because consume needs it.
        return pending = new Request<>(owner, UUID.randomUUID(), payload, now + BUDGET_NANOS);
    }

    public boolean isPending() {
        return pending != null;
    }

    public Request<T> consume(UUID owner, UUID run, long now) {
        if (pending == null) return null;
        // Expiry is checked before ownership, so a stale request is dropped even when the wrong
        // owner asks.
        if (now >= pending.expires) {
            pending = null;
            return null;
        }
        // A mismatch leaves the request pending for its rightful owner.
        if (!pending.owner.equals(owner) || !pending.run.equals(run)) return null;
        Request<T> result = pending;
        pending = null;
        return result;
    }

    public Request<T> expire(long now) {
        return pending != null && now >= pending.expires ? cancel() : null;
    }

    public Request<T> cancel() {
        Request<T> result = pending;
        pending = null;
        return result;
    }
}
