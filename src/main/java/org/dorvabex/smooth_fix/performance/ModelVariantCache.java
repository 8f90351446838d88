/*
 * Memoizes, per thread, the variant string for ImmutableMap property maps in a direct-mapped table
 * keyed by map identity. Other maps go straight to class_773.method_3338. A collision overwrites
 * the slot, so each slot holds only its latest map.
 */
package org.dorvabex.smooth_fix.performance;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import net.minecraft.class_2769;
import net.minecraft.class_773;

/** Direct-mapped, thread-local identity cache of variant strings for immutable property maps. */
public final class ModelVariantCache {
    public static final int CAPACITY = 1 << 12;
    private static final ThreadLocal<Slots> LOCAL = ThreadLocal.withInitial(Slots::new);

    private ModelVariantCache() { }

    public static String variant(Map<class_2769<?>, Comparable<?>> properties) {
        if (!(properties instanceof ImmutableMap<?, ?>)) return class_773.method_3338(properties);
        Slots slots = LOCAL.get();
        int hash = System.identityHashCode(properties);
        // Folds the high half into the low bits, then masks to 0..4095; e.g. hash 0x00010005
        // becomes 0x00010004, and & 0xFFF gives slot 4.
        int slot = (hash ^ (hash >>> 16)) & (CAPACITY - 1);
        // Uses a reference comparison, so an equal but distinct map misses.
        if (slots.keys[slot] == properties) return slots.values[slot];
        String variant = class_773.method_3338(properties);
        slots.keys[slot] = properties;
        slots.values[slot] = variant;
        return variant;
    }

    /**
     * Drops this thread's table; the next call on the thread creates a fresh empty one.
     */
    public static void clearCurrentThread() { LOCAL.remove(); }

    private static final class Slots {
        final Object[] keys = new Object[CAPACITY];
        final String[] values = new String[CAPACITY];
    }
}
