// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** A player on a server world. */
public class ServerPlayer extends class_1657 {
    public ServerPlayer(class_3218 world) { super(world); }

    /** The server of the player's world. */
    public MinecraftServer method_5682() { return ((class_3218) method_37908()).method_8503(); }
}
