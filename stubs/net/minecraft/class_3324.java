// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** A server's player manager. */
public class class_3324 {
    private final MinecraftServer server;

    public class_3324(MinecraftServer server) { this.server = server; }

    public MinecraftServer method_14561() { return server; }
}
