/*
 * Tests three runtime helpers. ModelVariantCache builds a comma-joined name=value string from
 * block state properties and returns the same string instance only for an ImmutableMap, until the
 * calling thread's cache is cleared. NoiseArrayAllocation builds nested double arrays with some
 * rows left null. LegacyAccessoryRecovery reads saved stacks into a fresh inventory sized to the
 * saved list.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1277;
import net.minecraft.class_1792;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2769;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class RuntimeHelpersTest {
    @Test
    void modelVariantIsServedFromTheCacheForImmutableMapsOnly() {
        Map<class_2769<?>, Comparable<?>> properties = ImmutableMap.of(new class_2769<Boolean>("lit"), true, new class_2769<Integer>("age"), 3);
        String first = ModelVariantCache.variant(properties);
        // Entries appear in the map's insertion order, so "lit" comes before "age".
        assertEquals("lit=true,age=3", first);
        assertSame(first, ModelVariantCache.variant(properties));
        Map<class_2769<?>, Comparable<?>> mutable = new LinkedHashMap<>(properties);
        // A LinkedHashMap with equal entries gives a new string on every call, so equal content
        // alone does not reach the cache.
        assertNotSame(ModelVariantCache.variant(mutable), ModelVariantCache.variant(mutable));
        ModelVariantCache.clearCurrentThread();
        // Clearing the current thread's cache makes the same immutable map produce a new instance.
        assertNotSame(first, ModelVariantCache.variant(properties));
    }

    @Test
    void noiseArraysLeaveTheDocumentedPartsUnallocated() {
        double[][] column = NoiseArrayAllocation.column(3, 5);
        assertEquals(3, column.length);
        // column(3, 5) has 3 rows and leaves row 1 unallocated.
        assertNull(column[1]);
        double[][][][] cube = NoiseArrayAllocation.cube(4, 4, 2, 3);
        int filled = 0;
        for (double[][][] row : cube) for (double[][] slice : row) if (slice != null) filled++;
        // Of the 4 × 4 = 16 second-level slots, 12 hold arrays. The innermost arrays take the last
        // size, 3.
        assertEquals(12, filled);
        assertNull(cube[3][0]);
        assertEquals(3, cube[1][0][1].length);
        // A negative size is not clamped: allocation throws NegativeArraySizeException, for both
        // the column and the cube.
        assertThrows(NegativeArraySizeException.class, () -> NoiseArrayAllocation.column(2, -1));
        assertThrows(NegativeArraySizeException.class, () -> NoiseArrayAllocation.cube(2, 2, 2, -1));
    }

    @Test
    void legacyAccessoriesAreReadIntoANewInventorySizedToTheList() {
        // Registering the item lets the saved id resolve through the item registry when the list
        // is read.
        class_1792 ring = class_7923.field_41178.register("accessories:ring", new class_1792());
        class_2499 list = new class_2499();
        // Builds two saved compounds with counts 1 and 4, so slot 1 must keep its own count.
        for (int count : new int[] {1, 4}) {
            class_2487 saved = new class_2487();
            saved.method_10582("id", "accessories:ring");
            saved.method_10569("Count", count);
            list.add(saved);
        }
        class_1277 old = new class_1277(9);
        class_1277 recovered = LegacyAccessoryRecovery.read(old, list);
        // read returns a new inventory rather than filling the nine-slot one passed in, and sizes
        // it to the list's two entries.
        assertNotSame(old, recovered);
        assertEquals(2, recovered.method_5439());
        assertSame(ring, recovered.method_5438(0).item());
        assertEquals(4, recovered.method_5438(1).count());
        // An empty list gives an inventory with zero slots.
        assertEquals(0, LegacyAccessoryRecovery.read(old, new class_2499()).method_5439());
    }
}
