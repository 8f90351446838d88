// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A block state property. */
public record class_2769<T extends Comparable<T>>(String name) {
}
