// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** An entity in a world. */
public class class_1297 {
    private final class_1937 world;

    public class_1297(class_1937 world) { this.world = world; }

    public class_1937 method_37908() { return world; }
}
