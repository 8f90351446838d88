/*
 * Writes a config file holding two of the settings, runs the mod initializer, then checks that
 * those two come from the file and the others keep their defaults. It also checks that the file
 * text is unchanged afterwards, so loading does not rewrite the file, for example to add the
 * missing keys.
 */
package org.dorvabex.smooth_fix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.dorvabex.smooth_fix.SmoothFix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmoothFixConfigTest {
    @TempDir
    static Path game;

    @Test
    void settingsAreReadFromTheFileAndMissingOnesKeepTheirDefaults() throws Exception {
        // The config file is placed under this directory, so the property has to be set before
        // onInitialize runs.
        System.setProperty("fabric.gameDir", game.toString());
        Files.createDirectories(game.resolve("config"));
        String text = "{\"hideRedundantAccessoryButtons\": false, \"reportQueueCapacity\": 9}";
        Files.writeString(game.resolve("config/smooth_fix.json"), text);
        new SmoothFix().onInitialize();
        SmoothFixConfig config = SmoothFixConfig.get();
        // Comparing the whole text catches any rewrite of the file during loading.
        assertEquals(text, Files.readString(game.resolve("config/smooth_fix.json")));
        assertFalse(config.hideRedundantAccessoryButtons);
        assertEquals(9, config.reportQueueCapacity);
        // Neither key appears in the file, so true and 32 are the defaults.
        assertTrue(config.backgroundReportIo);
        assertEquals(32, config.reportQueueMiB);
    }
}
