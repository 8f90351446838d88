// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A player. */
public class class_1657 extends class_1297 {
    public class_1657(class_1937 world) { super(world); }
}
