// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** An inventory of numbered slots. */
public interface class_1263 {
    /** The number of slots. */
    int method_5439();

    /** The stack in a slot. */
    class_1799 method_5438(int slot);
}
