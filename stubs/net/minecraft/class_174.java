// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered advancement criteria. */
public final class class_174 {
    private static final List<class_179<?>> CRITERIA = new CopyOnWriteArrayList<>();

    private class_174() {}

    public static <T extends class_179<?>> T register(T criterion) {
        CRITERIA.add(criterion);
        return criterion;
    }

    public static Iterable<class_179<?>> method_766() { return CRITERIA; }
}
