/*
 * Decides whether a registry-cache path may be enabled. It checks that both mods are present, the
 * second at one exact version, and that two class files on the classpath hash to fixed SHA-256
 * values. It also checks that a named option is on in that mod's mixin plugin. requested lets a
 * system property override the configured choice, and any mismatch or error makes supported return
 * false.
 */
package org.dorvabex.smooth_fix.performance;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;

import org.dorvabex.smooth_fix.SmoothFix;

/** Runtime compatibility audit for Kilt + ModernFix's registry-cache bridge. */
public final class KiltRegistryCacheAudit {
    private KiltRegistryCacheAudit() {}

    public static boolean requested(boolean configured) {
        String value = System.getProperty("smoothfix.experimental.kiltRegistryCache");
        // An unset property keeps configured. A set value enables the path only when it is exactly
        // "true", case-sensitive, so "TRUE" means off.
        return value == null ? configured : "true".equals(value);
    }

    private static boolean hash(String path, String expected) throws Exception {
        try (InputStream input = KiltRegistryCacheAudit.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource counts as a mismatch rather than an error, and try-with-resources
            // closes the stream.
            return input != null && expected.equals(HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(input.readAllBytes())));
        }
    }

    public static boolean supported() {
        FabricLoader loader = FabricLoader.getInstance();
        if (!loader.isModLoaded("kilt") || !loader.getModContainer("modernfix")
                .map(m -> m.getMetadata().getVersion().getFriendlyString()
                        .equals("5.25.2+mc1.20.1")).orElse(false)) return false;
        try {
            if (!hash("net/minecraftforge/registries/GameData$BlockCallbacks.class",
                            "1fab404f3f793c0b6754ded057a0efac02928dd11d7112686c1f6a71af076532")
                    || !hash("org/embeddedt/modernfix/blockstate/BlockStateCacheHandler.class",
                            "ddaeaf84eef7c24ee9fb39ffecb6a48185508c336c2c2be72196b6affd584ae9")) return false;
            // Loaded without initialising; the static field read below initialises the class if
            // needed.
            Class<?> plugin = Class.forName("org.embeddedt.modernfix.core.ModernFixMixinPlugin",
                    false, KiltRegistryCacheAudit.class.getClassLoader());
            Object instance = plugin.getField("instance").get(null);
            // Only a Boolean.TRUE result counts; a null instance or any other return value
            // refuses.
            if (instance == null || !Boolean.TRUE.equals(plugin.getMethod("isOptionEnabled", String.class)
                    .invoke(instance, "perf.reduce_blockstate_cache_rebuilds.BlockStateBaseMixin"))) return false;
            SmoothFix.logPatchOnce("kilt-modernfix-registry-cache",
                    "Audited Kilt/ModernFix registry-cache bridge enabled; original registry IDs and native lazy invalidation retained");
            return true;
        } catch (Exception failure) {
            SmoothFix.LOGGER.warn("Kilt/ModernFix registry-cache audit unavailable; original registry bake retained", failure);
            return false;
        }
    }
}
