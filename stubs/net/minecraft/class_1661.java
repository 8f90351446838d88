// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A player's inventory. */
public class class_1661 {
    public final class_1657 field_7546;

    public class_1661(class_1657 player) { this.field_7546 = player; }
}
