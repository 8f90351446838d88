// Plain stand-in for Fabric API's screen events, written for this mod's build; not Fabric API's code.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.Screen;
import net.minecraft.class_310;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> {
        for (AfterInit listener : listeners) listener.afterInit(client, screen, width, height);
    });

    private ScreenEvents() {}

    public interface AfterInit { void afterInit(class_310 client, Screen screen, int width, int height); }
}
