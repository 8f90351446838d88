// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A player's play-packet handler on a server. */
public class class_3244 implements class_2547 {
    public final ServerPlayer field_14140;

    public class_3244(ServerPlayer player) { this.field_14140 = player; }
}
