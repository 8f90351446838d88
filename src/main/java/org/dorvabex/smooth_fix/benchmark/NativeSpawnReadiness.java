/*
 * Counts observations of a spawned crowd and reports ready only once at least 40 observations have
 * been made and the last 20 or more in a row each had all four counts equal to the expected crowd
 * size.
 */
package org.dorvabex.smooth_fix.benchmark;

/** Deterministic actor-life predicate for repeated native-only spawning. */
public final class NativeSpawnReadiness {
    private final int expected;
    private int ticks;
    private int stableTicks;

    public NativeSpawnReadiness(int expected) {
        if (expected < 1) throw new IllegalArgumentException("Positive crowd required");
        this.expected = expected;
    }

    /** Observed alive, spawn-floor-visible, AI-ready, and animation-finished counts. */
    public boolean observe(int alive, int visible, int aiReady, int animationFinished) {
        // Every count must be non-negative and none may exceed alive; a bad observation throws
        // before either counter changes.
        if (alive < 0 || visible < 0 || aiReady < 0 || animationFinished < 0
                || visible > alive || aiReady > alive || animationFinished > alive) {
            throw new IllegalArgumentException("Inconsistent native observation");
        }
        ticks++;
        boolean settled = alive == expected && visible == expected
                && aiReady == expected && animationFinished == expected;
        // A single unsettled observation resets the streak, so readiness needs an unbroken run.
        // For example, if settled from tick 1 it first returns true at tick 40, but if settling
        // begins at tick 30 it first returns true at tick 49.
        stableTicks = settled ? stableTicks + 1 : 0;
        return ticks >= 40 && stableTicks >= 20;
    }

    public int ticks() { return ticks; }
    public int stableTicks() { return stableTicks; }
}
