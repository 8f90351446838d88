/*
 * Decides whether the reload stream closure patch runs: requested lets a system property override
 * the configured flag, and supported looks up the installed mod through Fabric Loader, hashes one
 * class file and returns false on any mismatch or error, logging a warning for a digest mismatch
 * or a failed check.
 */
package org.dorvabex.smooth_fix.performance;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.dorvabex.smooth_fix.SmoothFix;

/**
 * Gates the Sortilege 9.0 stream-closure patch on the installed version and on
 * the SHA-256 of its reload listener class bytes.
 */
public final class SortilegeResourceAudit {
    /**
     * Compared as an exact string with HexFormat.of() output, which is lowercase hex.
     */
    public static final String CLASS_SHA256 = "132e522d67b7975c9df78fbfc47e9a4e6734d8382670de50f6ec0527ae3076cb";

    private SortilegeResourceAudit() {
    }

    public static boolean requested(boolean configured) {
        String override = System.getProperty("smoothfix.experimental.sortilegeReloadStreamClosure");
        // Any set value other than exactly "true", such as "TRUE" or "yes", turns the patch off
        // regardless of the config.
        return override == null ? configured : "true".equals(override);
    }

    public static boolean supported() {
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer("sortilege");
        // The friendly version must equal "9.0" exactly, so "9.0.1" is refused before any bytes
        // are read.
        if (mod.isEmpty() || !mod.get().getMetadata().getVersion().getFriendlyString().equals("9.0")) {
            return false;
        }
        try {
            Optional<Path> path = mod.get().findPath("net/lyof/sortilege/setup/ReloadListener.class");
            if (path.isEmpty()) return false;
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(Files.readAllBytes(path.get())));
            if (!CLASS_SHA256.equals(hash)) {
                SmoothFix.LOGGER.warn(
                        "Sortilege stream closure refused: installed bytecode is not audited ({})", hash);
                return false;
            }
            SmoothFix.logPatchOnce("sortilege-recipe-resource-closure",
                    "Sortilege 9.0 recipe resource closure requested "
                            + "(audited bytecode; verify actual operation counters)");
            return true;
        } catch (Exception e) {
            SmoothFix.LOGGER.warn("Sortilege stream closure audit failed; leaving upstream behavior unchanged", e);
            return false;
        }
    }
}
