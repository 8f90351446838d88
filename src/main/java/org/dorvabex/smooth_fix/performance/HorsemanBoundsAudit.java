/*
 * Decides whether one installed mixin class may be patched. It requires an exact mod version and a
 * SHA-256 match of that class file's bytes. supported stores its answer in a volatile field for
 * snapshot to report, and applied adds up how many methods were patched.
 */
package org.dorvabex.smooth_fix.performance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.dorvabex.smooth_fix.SmoothFix;

/** Exact Horseman internals are accepted only by SHA-256. */
public final class HorsemanBoundsAudit {
    public static final String SHA = "c524fbc187ff81230041c2a79d7a651fd5d17953f595b917b6a7c4f0b6e06616";
    private static volatile boolean supported;
    private static volatile int patched;

    private HorsemanBoundsAudit() {}

    public static boolean supported() {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("horseman");
        // Any other version, or no installed mod, refuses without reading or hashing anything.
        if (mod.isEmpty() || !mod.get().getMetadata().getVersion().getFriendlyString().equals("1.3.17")) return false;
        try {
            Optional<Path> path = mod.get().findPath(
                    "io/github/mortuusars/horseman/mixin/fits_in_boat/EntityMixin.class");
            if (path.isEmpty()) return false;
            // Hashes the whole class file, formats it as lowercase hex and compares it with SHA,
            // so a single changed byte refuses the fast path.
            supported = SHA.equals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(path.get()))));
            if (!supported) SmoothFix.LOGGER.warn("Horseman non-horse bounds fast path refused: installed source differs");
            return supported;
        } catch (Exception failure) {
            SmoothFix.LOGGER.warn("Horseman bounds audit failed; original behavior retained", failure);
            return false;
        }
    }

    public static void applied(int count) { patched += count; }

    public static Map<String, Object> snapshot() {
        // Map.of rejects null values; all four here are non-null, and the request flag is read
        // fresh from the system property on every call.
        return Map.of(
                "requested", Boolean.getBoolean("smoothfix.experimental.horsemanNonHorseBoundsFastPath"),
                "installedSourceAudited", supported,
                "patchedMethods", patched,
                "scope", "No per-entity counter/cache; original horse/boat path retained. Runtime/performance acceptance separate.");
    }
}
