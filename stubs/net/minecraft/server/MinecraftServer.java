// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft.server;

/** A server: running from start() until stop(). */
public class MinecraftServer {
    private volatile boolean running;

    public void start() { running = true; }

    public void stop() { running = false; }

    /** Whether the server is running. */
    public boolean method_3806() { return running; }
}
