// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** The game's registries. */
public final class class_7923 {
    public static final Registry<class_1792> field_41178 = new Registry<>();
    public static final Registry<class_1291> field_41174 = new Registry<>();

    private class_7923() {}
}
