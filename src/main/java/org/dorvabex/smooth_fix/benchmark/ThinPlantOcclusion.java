package org.dorvabex.smooth_fix.benchmark;

/** Candidate predicate for thin plants that may occlude block-light samples. */
public final class ThinPlantOcclusion {
    private ThinPlantOcclusion() {}

    /**
     * A thin plant may occlude a block-light sample only when this predicate holds: the block is a
     * plant and its collision shape at the given position is empty.
     */
    public static boolean eligible(net.minecraft.class_2680 state, net.minecraft.class_1922 world,
            net.minecraft.class_2338 position) {
        // Both checks must hold; the shape check depends on world and position, so one state can
        // be eligible at one position and not another.
        return state.method_26204() instanceof net.minecraft.class_2261
                && state.method_26220(world, position).method_1110();
    }
}
