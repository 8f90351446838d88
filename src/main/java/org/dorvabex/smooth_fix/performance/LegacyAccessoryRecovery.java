package org.dorvabex.smooth_fix.performance;

import net.minecraft.class_1277;
import net.minecraft.class_2499;

/** Builds a new inventory sized to the saved list and reads the saved list into it. */
public final class LegacyAccessoryRecovery {
    private LegacyAccessoryRecovery() { }

    /**
     * The first argument is unused. The result is always a new instance with one slot per list
     * element, so an empty list gives size zero.
     */
    public static class_1277 read(class_1277 ignored, class_2499 list) {
        class_1277 recovered = new class_1277(list.size());
        recovered.method_7659(list);
        return recovered;
    }
}
