/*
 * For one exact version of the accessories mod, registers a screen hook that removes extra buttons
 * from class_490 screens once they are built. Each time such a screen initialises with the config
 * option on, the hook reads a button from a reflected field. It then removes that button and any
 * CuriosButton instance from the screen's button list.
 */
package org.dorvabex.smooth_fix.performance;

import java.lang.reflect.Field;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_339;
import net.minecraft.class_490;

import org.dorvabex.smooth_fix.SmoothFix;
import org.dorvabex.smooth_fix.config.SmoothFixConfig;

/** Conservative inventory-screen button hiding for the audited Accessories version. */
public final class InventoryAccessoryButtons {
    private InventoryAccessoryButtons() {}

    public static void install() {
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.getModContainer("accessories").map(m -> m.getMetadata()
                .getVersion().getFriendlyString()
                .equals("1.0.0-beta.48+1.20.1")).orElse(false)) return;
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof class_490)
                    || !SmoothFixConfig.get().hideRedundantAccessoryButtons) return;
            class_339 nativeButton = null;
            // Every declared field whose name contains accessoryButton and whose type is a
            // class_339 is read. If several match, the last one read wins, and a field that fails
            // to read is logged and skipped.
            for (Field field : class_490.class.getDeclaredFields())
                if (field.getName().contains("accessoryButton")
                        && class_339.class.isAssignableFrom(field.getType()))
                    try {
                        field.setAccessible(true);
                        nativeButton = (class_339) field.get(screen);
                    } catch (ReflectiveOperationException failure) {
                        SmoothFix.LOGGER.warn("Cannot inspect audited Accessories inventory button", failure);
                    }
            // Copied into an effectively final local for the lambda. When no field matched it is
            // null, and only the class-name test can remove anything.
            class_339 target = nativeButton;
            Screens.getButtons(screen).removeIf(button -> button == target
                    || button.getClass().getName().equals("top.theillusivec4.curios.client.gui.CuriosButton"));
        });
    }
}
