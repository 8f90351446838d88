// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A block position. */
public record class_2338(int x, int y, int z) {
}
