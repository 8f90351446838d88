// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A view of the blocks of a world: whether a position holds something solid. */
public interface class_1922 {
    boolean solidAt(class_2338 position);
}
