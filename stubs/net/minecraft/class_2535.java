// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A connection, holding its current packet listener. */
public class class_2535 {
    private class_2547 listener;

    public class_2535(class_2547 listener) { this.listener = listener; }
}
