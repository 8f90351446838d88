// Example only: plays the game's and the loader's part around the mod, in the working directory as
// the game dir. It is built from example/ beside the mod and left out of the mod's jar.
package org.dorvabex.smooth_fix.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_490;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

import org.dorvabex.smooth_fix.performance.FabricRenderContextOwner;
import org.dorvabex.smooth_fix.performance.LifecycleRetentionCleanup;
import top.theillusivec4.curios.client.gui.CuriosButton;

public final class ExampleGame {
    private ExampleGame() {}

    public static void main(String[] args) throws Exception {
        // 1. The loader's part: every main entrypoint, then every client entrypoint.
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(ExampleGame.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("main"))
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        for (JsonElement name : entrypoints.getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();

        // 2. The inventory screen opens.
        class_310 client = new class_310(0L);
        class_490 inventory = new class_490();
        inventory.accessoryButton = new class_339("accessories");
        Screens.getButtons(inventory).add(new class_339("recipe book"));
        Screens.getButtons(inventory).add(inventory.accessoryButton);
        Screens.getButtons(inventory).add(new CuriosButton("curios"));
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, inventory, 427, 240);
        System.out.println("Inventory buttons: " + Screens.getButtons(inventory));

        // 3. A server starts and stops on its own thread.
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        Thread serverThread = new Thread(() -> {
            LifecycleRetentionCleanup.announceServerThreadStartup(server);
            server.start();
            server.stop();
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }, "Server thread");
        serverThread.start();
        serverThread.join();
        LifecycleRetentionCleanup.afterServerShutdown(server);

        // 4. The client leaves its world, then ends a tick.
        class_638 world = new class_638();
        client.field_1687 = world;
        client.field_1687 = null;
        FabricRenderContextOwner.request(client, world);
        LifecycleRetentionCleanup.disconnectedClientWorld(world);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);

        // 5. What the cleanups did.
        System.out.println("Cleanup snapshot: " + LifecycleRetentionCleanup.snapshot());
    }
}
