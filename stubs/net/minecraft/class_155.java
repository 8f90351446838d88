// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** The game's constants. */
public final class class_155 {
    private static final GameVersion VERSION = new GameVersion("1.20.1");

    private class_155() {}

    public static GameVersion method_16673() { return VERSION; }

    public record GameVersion(String method_48019) {}
}
