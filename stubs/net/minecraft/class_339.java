// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A clickable widget. */
public class class_339 {
    private final String message;

    public class_339(String message) { this.message = message; }

    @Override
    public String toString() { return message; }
}
