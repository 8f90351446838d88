package org.dorvabex.smooth_fix;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.dorvabex.smooth_fix.performance.InventoryAccessoryButtons;
import org.dorvabex.smooth_fix.performance.LifecycleRetentionCleanup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entrypoint, named in fabric.mod.json, and its shared log. */
public final class SmoothFix implements ModInitializer, ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("smooth_fix");
    private static final Set<String> logged = ConcurrentHashMap.newKeySet();

    @Override
    public void onInitialize() {
        SmoothFixConfig.get();
        LifecycleRetentionCleanup.install();
    }

    @Override
    public void onInitializeClient() {
        InventoryAccessoryButtons.install();
    }

    /** Logs the message at info the first time its key is seen, and never again. */
    public static void logPatchOnce(String key, String message) {
        if (logged.add(key)) LOGGER.info(message);
    }
}
