/*
 * Serializes a collection of effect instances into a list ordered by registry ID string, and
 * restores such a list. Before serializing, each effect's chain of same-typed instance links is
 * walked reflectively. That walk rejects subclasses, cycles and chains longer than 64. The
 * reflective field is located once and cached in a volatile static. Restoration is all-or-nothing:
 * one unrestorable entry fails the whole decode.
 */
package org.dorvabex.smooth_fix.benchmark;

/** Complete status-effect codec whose presence and failure conditions are measured before defer. */
public final class StatusEffectRecovery {
    /**
     * Concurrent first calls may each resolve the field; whichever stores last is kept.
     */
    private static volatile java.lang.reflect.Field hiddenLink;

    private StatusEffectRecovery() {}

    /** Sort from an independent snapshot; callers must capture before any load can mutate effects. */
    public static net.minecraft.class_2499 capture(
            java.util.Collection<net.minecraft.class_1293> effects) throws java.io.IOException {
        // Working on a copy leaves the caller's collection unsorted, and every effect is validated
        // before any of them is serialized.
        java.util.List<net.minecraft.class_1293> sorted = new java.util.ArrayList<>(effects);
        for (net.minecraft.class_1293 effect : sorted) validateEntireHiddenChain(effect);
        // Sorting by the registry ID string gives an order that does not depend on how the
        // caller's collection iterates.
        sorted.sort(java.util.Comparator.comparing(effect -> net.minecraft.class_7923.field_41174
                .method_10221(effect.method_5579()).toString()));
        net.minecraft.class_2499 result = new net.minecraft.class_2499();
        for (net.minecraft.class_1293 effect : sorted) result.add(effect.method_5582(new net.minecraft.class_2487()));
        return result;
    }

    private static java.lang.reflect.Field hiddenLink() throws java.io.IOException {
        java.lang.reflect.Field field = hiddenLink;
        if (field != null) return field;
        // Exactly one non-static field of the effect's own type must exist; zero or several
        // candidates throw IOException instead of guessing.
        java.util.List<java.lang.reflect.Field> fields = java.util.Arrays.stream(net.minecraft.class_1293.class
                .getDeclaredFields()).filter(candidate -> !java.lang.reflect.Modifier.isStatic(candidate
                        .getModifiers()) && candidate.getType() == net.minecraft.class_1293.class).toList();
        if (fields.size() != 1) throw new java.io.IOException(
                "Unsupported status-effect hidden-link layout; refusing incomplete journal");
        try {
            field = fields.get(0);
            field.setAccessible(true);
            hiddenLink = field;
            return field;
        } catch (RuntimeException failure) {
            throw new java.io.IOException("Cannot verify complete hidden-effect chain", failure);
        }
    }

    /** Hidden effects are skipped by sanctioned getters but serialized by vanilla NBT; journal both. */
    private static void validateEntireHiddenChain(net.minecraft.class_1293 effect) throws java.io.IOException {
        // An identity map catches revisiting the same instance even if equals would treat distinct
        // instances as equal.
        java.util.IdentityHashMap<net.minecraft.class_1293, Boolean> seen = new java.util.IdentityHashMap<>();
        int depth = 0;
        while (effect != null) {
            if (effect.getClass() != net.minecraft.class_1293.class) throw new java.io.IOException(
                    "Benchmark cannot safely journal effect-instance subtype: "
                            + effect.getClass().getName());
            // The depth count includes the starting effect, so a chain of 65 instances is
            // rejected, as is any instance seen twice.
            if (++depth > 64 || seen.put(effect, Boolean.TRUE) != null) throw new java.io.IOException(
                    "Unsupported cyclic or excessive hidden-effect chain");
            try {
                // A null link ends the walk; otherwise the next linked instance is checked by the
                // same rules.
                effect = (net.minecraft.class_1293) hiddenLink().get(effect);
            } catch (IllegalAccessException failure) {
                throw new java.io.IOException("Cannot inspect hidden-effect chain", failure);
            }
        }
    }

    public static java.util.List<net.minecraft.class_1293> decode(net.minecraft.class_2499 journal) throws java.io.IOException {
        java.util.List<net.minecraft.class_1293> result = new java.util.ArrayList<>();
        for (int i = 0; i < journal.size(); i++) {
            // A null result means the entry cannot be restored; throwing here prevents returning a
            // partial list.
            net.minecraft.class_1293 effect = net.minecraft.class_1293.method_5583(journal.method_10602(i));
            if (effect == null) throw new java.io.IOException("Unknown status effect in recovery journal; refusing partial restoration");
            result.add(effect);
        }
        return result;
    }
}
