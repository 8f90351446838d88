// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A block state; its collision shape is empty where the world holds nothing solid, or when it never collides. */
public class class_2680 {
    private final Block block;
    private final boolean collides;

    public class_2680(Block block, boolean collides) {
        this.block = block;
        this.collides = collides;
    }

    public Block method_26204() { return block; }

    public Shape method_26220(class_1922 world, class_2338 position) { return new Shape(!collides || !world.solidAt(position)); }

    public record Shape(boolean method_1110) {}
}
