/*
 * Loads the mod's settings once from smooth_fix.json in the loader's config directory and caches
 * them for every later caller. get() builds the instance lazily under the class lock by calling
 * load(), which parses an existing regular file, writes the defaults when no file exists, and
 * falls back to a fresh default instance when reading or parsing fails, leaving the file as it
 * was. The fields are public and mutable, so every caller shares, and can change, the one cached
 * instance.
 */
package org.dorvabex.smooth_fix.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.dorvabex.smooth_fix.SmoothFix;

/**
 * Settings read with Gson from smooth_fix.json in the loader's config directory. The benchmark
 * candidates are off by default.
 */
public final class SmoothFixConfig {
    /**
     * Pretty printing makes the written default file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static SmoothFixConfig instance;

    /**
     * Keys missing from the file keep these initial values, because Gson builds the object through
     * the no-argument constructor before filling in the keys it finds.
     */
    public boolean benchmarkStackSampling = false;
    public boolean betterCavesNoiseAllocationFix = false;
    public boolean kiltRenderContextAllocationFix = false;
    public boolean immutableModelVariantCache = false;
    public boolean sortilegeReloadStreamClosureFix = false;
    public boolean hideRedundantAccessoryButtons = true;
    public boolean memoryOptimization = true;
    public boolean backgroundReportIo = true;
    public boolean adaptiveReportScheduling = true;
    public int reportQueueCapacity = 4;
    public int reportQueueMiB = 32;
    public int reportMaximumDeferralMillis = 250;

    /** The one loaded instance; a missing file gets the defaults written, a malformed one is logged. */
    public static synchronized SmoothFixConfig get() {
        if (instance == null) instance = load(FabricLoader.getInstance().getConfigDir().resolve("smooth_fix.json"));
        return instance;
    }

    private static SmoothFixConfig load(Path file) {
        try {
            if (Files.isRegularFile(file)) {
                SmoothFixConfig read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), SmoothFixConfig.class);
                // An empty file parses to null and falls through to the defaults; it exists, so it
                // is not rewritten.
                if (read != null) return read;
            }
            SmoothFixConfig defaults = new SmoothFixConfig();
            // Only a path that does not exist gets the defaults written, so a directory or other
            // non-regular file at that path is left untouched.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, GSON.toJson(defaults), StandardCharsets.UTF_8);
            }
            return defaults;
        } catch (IOException | JsonParseException e) {
            SmoothFix.LOGGER.error("Cannot read {}; using defaults", file, e);
            return new SmoothFixConfig();
        }
    }
}
