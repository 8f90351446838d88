/*
 * Checks that the inventory screen hook drops the accessory and Curios buttons only when the
 * installed accessories mod has one exact version, the screen is a class_490 and the config switch
 * is on. Each test installs the hook again and fires AFTER_INIT on a fresh screen, then reads the
 * buttons back as labels. The tests share the game directory, the global config and any listener
 * already registered, so @Order fixes their sequence.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.Screen;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_490;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import top.theillusivec4.curios.client.gui.CuriosButton;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InventoryAccessoryButtonsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void gameDir() {
        System.setProperty("fabric.gameDir", game.toString());
    }

    /**
     * Writes the mod manifest under the game's mods folder; a later call overwrites the version in
     * the same file.
     */
    private static void accessories(String version) throws Exception {
        Files.createDirectories(game.resolve("mods/accessories"));
        Files.writeString(game.resolve("mods/accessories/fabric.mod.json"), "{\"id\":\"accessories\",\"version\":\"" + version + "\"}");
    }

    /** Fires AFTER_INIT on a screen holding a plain button, the accessory button and a Curios button. */
    private static List<String> open(Screen screen) {
        // Only a class_490 gets this object stored in accessoryButton; the same object is also put
        // into the button list.
        class_339 accessory = new class_339("accessory");
        if (screen instanceof class_490 inventory) inventory.accessoryButton = accessory;
        Screens.getButtons(screen).addAll(List.of(new class_339("plain"), accessory, new CuriosButton("curios")));
        ScreenEvents.AFTER_INIT.invoker().afterInit(new class_310(0L), screen, 320, 240);
        // Each button's toString is its constructor label, as the expected lists show.
        return Screens.getButtons(screen).stream().map(Object::toString).toList();
    }

    @Test
    @Order(1)
    void anotherAccessoriesVersionRegistersNothing() throws Exception {
        accessories("1.0.0-beta.47+1.20.1");
        // With a version other than beta.48, install registers no listener, so all three buttons
        // remain.
        InventoryAccessoryButtons.install();
        assertEquals(List.of("plain", "accessory", "curios"), open(new class_490()));
    }

    @Test
    @Order(2)
    void auditedVersionDropsTheAccessoryAndCuriosButtons() throws Exception {
        accessories("1.0.0-beta.48+1.20.1");
        InventoryAccessoryButtons.install();
        // Installing again with the audited version registers the listener; nothing unregisters
        // it, and the third test relies on it still being active.
        assertEquals(List.of("plain"), open(new class_490()));
    }

    @Test
    @Order(3)
    void otherScreensAndTheConfigSwitchKeepEveryButton() {
        // With the listener still active, a plain Screen keeping every button shows the hook
        // filters by screen type.
        assertEquals(List.of("plain", "accessory", "curios"), open(new Screen()));
        // Turning the switch off after install still keeps every button, so the config is read
        // each time a screen opens, not at install.
        SmoothFixConfig.get().hideRedundantAccessoryButtons = false;
        assertEquals(List.of("plain", "accessory", "curios"), open(new class_490()));
    }
}
