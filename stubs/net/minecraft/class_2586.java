// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A block entity in a world. */
public class class_2586 {
    private final class_1937 world;

    public class_2586(class_1937 world) { this.world = world; }

    public class_1937 method_10997() { return world; }
}
