// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** Access to the server world behind a world view. */
public interface class_5281 {
    class_3218 method_8410();
}
