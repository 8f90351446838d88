/*
 * Process-wide LongAdder tallies. One counts replaced cache calls reached in onBake and the other
 * counts completed rebuilds; the getters return running sums.
 */
package org.dorvabex.smooth_fix.performance;

import java.util.concurrent.atomic.LongAdder;

public final class KiltRegistryCacheCounters {
    private static final LongAdder DEFERRED = new LongAdder();
    private static final LongAdder INVALIDATIONS = new LongAdder();

    private KiltRegistryCacheCounters() { }

    /**
     * The argument is ignored; it only absorbs the receiver left on the stack by the replaced
     * call.
     */
    public static void deferred(Object state) { DEFERRED.increment(); }
    public static void invalidated() { INVALIDATIONS.increment(); }
    public static long deferredStates() { return DEFERRED.sum(); }
    public static long completedInvalidations() { return INVALIDATIONS.sum(); }
}
