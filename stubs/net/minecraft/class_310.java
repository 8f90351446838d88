// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** The game client. Its render thread is the thread that made it. */
public class class_310 {
    private final Thread renderThread = Thread.currentThread();
    private final Window window;
    public boolean focused = true;
    public class_638 field_1687;
    public class_761 field_1769 = new class_761();

    public class_310(long windowHandle) { this.window = new Window(windowHandle); }

    /** Whether the caller is on the render thread. */
    public boolean method_18854() { return Thread.currentThread() == renderThread; }

    /** Whether the window has focus. */
    public boolean method_1569() { return focused; }

    public Window method_22683() { return window; }

    public record Window(long method_4490) {}
}
