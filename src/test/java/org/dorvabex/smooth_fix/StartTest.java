/*
 * Runs the mod's main and client entrypoints as the loader would, taking their class names from
 * fabric.mod.json, inside a temporary game directory, then checks the written default config, the
 * accessory button removal and one cleanup pass after a server stop. The single test depends on
 * its order: the main entrypoints run before the accessories mod folder exists, the client
 * entrypoints run after it, and the server events come before the snapshot is read.
 */
package org.dorvabex.smooth_fix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_490;
import net.minecraft.server.MinecraftServer;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.dorvabex.smooth_fix.performance.LifecycleRetentionCleanup;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    static Path game;

    @Test
    void entrypointsInstallTheButtonFixAndTheLifecycleCleanupWithDefaultsWritten() throws Exception {
        // Both properties are set before any entrypoint runs.
        System.setProperty("fabric.gameDir", game.toString());
        System.setProperty("smoothfix.experimental.stoppedWorldMapCleanup", "true");
        Files.createDirectories(game.resolve("mods"));
        JsonObject entrypoints = JsonParser.parseReader(new InputStreamReader(
                getClass().getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints");
        for (JsonElement name : entrypoints.getAsJsonArray("main"))
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        // No config file exists beforehand, so the file found here is the defaults written during
        // onInitialize.
        Path file = game.resolve("config/smooth_fix.json");
        assertTrue(Files.isRegularFile(file));
        JsonObject written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertTrue(written.get("hideRedundantAccessoryButtons").getAsBoolean());
        // Both expected values match the field initializers of SmoothFixConfig.
        assertEquals(4, written.get("reportQueueCapacity").getAsInt());
        assertEquals(false, written.get("immutableModelVariantCache").getAsBoolean());

        // The folder and its mod file are written only after the main entrypoints have run and
        // before the client ones, so only the client install can find them.
        Files.createDirectories(game.resolve("mods/accessories"));
        Files.writeString(game.resolve("mods/accessories/fabric.mod.json"), "{\"id\":\"accessories\",\"version\":\"1.0.0-beta.48+1.20.1\"}");
        for (JsonElement name : entrypoints.getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();

        class_490 screen = new class_490();
        screen.accessoryButton = new class_339("accessories");
        Screens.getButtons(screen).add(screen.accessoryButton);
        ScreenEvents.AFTER_INIT.invoker().afterInit(new class_310(0L), screen, 100, 100);
        // With that mod present, the test expects the screen's only button to be gone after
        // AFTER_INIT fires.
        assertEquals(List.of(), Screens.getButtons(screen));

        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        // afterServerShutdown is called after SERVER_STOPPED, and the snapshot count expects
        // exactly one cleanup pass.
        LifecycleRetentionCleanup.afterServerShutdown(server);
        assertEquals(1L, ((Map<?, ?>) LifecycleRetentionCleanup.snapshot().get("counts")).get("nativeAfterShutdownCleanupPasses"));
        // 250 is the initializer value, so the cached instance still holds the defaults.
        assertEquals(250, SmoothFixConfig.get().reportMaximumDeferralMillis);
    }
}
