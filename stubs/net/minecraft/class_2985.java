// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A player's advancement tracker. */
public class class_2985 {
    private final class_3324 playerManager;

    public class_2985(class_3324 playerManager) { this.playerManager = playerManager; }

    /** Stops listening on every criterion. */
    public void method_12881() {
        for (class_179<?> criterion : class_174.method_766()) {
            if (criterion instanceof class_4558<?> listened) listened.forget(this);
        }
    }
}
