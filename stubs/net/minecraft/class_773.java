// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.Map;
import java.util.stream.Collectors;

/** Block state model variants. */
public final class class_773 {
    private class_773() {}

    /** The "name=value,name=value" variant string of a property map, in the map's order. */
    public static String method_3338(Map<class_2769<?>, Comparable<?>> properties) {
        return properties.entrySet().stream().map(e -> e.getKey().name() + "=" + e.getValue()).collect(Collectors.joining(","));
    }
}
