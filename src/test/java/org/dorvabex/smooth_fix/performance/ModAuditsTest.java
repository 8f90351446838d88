/*
 * Checks the per-mod audits that decide whether an experimental patch may apply, and the counters
 * that go with them. Each audit looks for the mod's manifest under the game's mods folder and
 * checks the installed file. Here every mod folder holds the text "not the audited class" at the
 * class path, so every audit must refuse. The last test checks how a system property overrides the
 * config value in each direction.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModAuditsTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void gameDir() {
        System.setProperty("fabric.gameDir", game.toString());
    }

    /** Lays out an installed mod folder holding one file. */
    private static void mod(String id, String version, String file) throws Exception {
        Path root = game.resolve("mods").resolve(id);
        // getParent is used because the file path may include package folders that have to exist
        // first.
        Files.createDirectories(root.resolve(file).getParent());
        Files.writeString(root.resolve("fabric.mod.json"), "{\"id\":\"" + id + "\",\"version\":\"" + version + "\"}");
        Files.writeString(root.resolve(file), "not the audited class");
    }

    @Test
    void horsemanAuditRefusesADifferingFileAndReportsIt() throws Exception {
        // With neither the mod nor the flag present, the audit refuses.
        assertFalse(HorsemanBoundsAudit.supported());
        mod("horseman", "1.3.17", "io/github/mortuusars/horseman/mixin/fits_in_boat/EntityMixin.class");
        System.setProperty("smoothfix.experimental.horsemanNonHorseBoundsFastPath", "true");
        // The flag is set and the manifest has the expected version, but the file content differs,
        // so the audit still refuses.
        assertFalse(HorsemanBoundsAudit.supported());
        // applied records the number it is given; patchedMethods reports 2 even though the audit
        // refused.
        HorsemanBoundsAudit.applied(2);
        Map<String, Object> snapshot = HorsemanBoundsAudit.snapshot();
        assertEquals(true, snapshot.get("requested"));
        assertEquals(false, snapshot.get("installedSourceAudited"));
        assertEquals(2, snapshot.get("patchedMethods"));
    }

    @Test
    void kiltRegistryCacheNeedsTheAuditedModsAndCounts() throws Exception {
        assertFalse(KiltRegistryCacheAudit.supported());
        mod("kilt", "1.0", "README");
        mod("modernfix", "5.25.2+mc1.20.1", "README");
        // Both manifests are present, but neither holds the expected class, so the audit still
        // refuses.
        assertFalse(KiltRegistryCacheAudit.supported());
        KiltRegistryCacheCounters.deferred(new Object());
        // A null state is counted like any other: two calls give deferredStates of 2.
        KiltRegistryCacheCounters.deferred(null);
        KiltRegistryCacheCounters.invalidated();
        assertEquals(2, KiltRegistryCacheCounters.deferredStates());
        assertEquals(1, KiltRegistryCacheCounters.completedInvalidations());
    }

    @Test
    void sortilegeAuditRefusesAnotherVersionOrOtherBytesAndCountersAddUp() throws Exception {
        mod("sortilege", "9.1", "net/lyof/sortilege/setup/ReloadListener.class");
        // Version 9.1 is refused.
        assertFalse(SortilegeResourceAudit.supported());
        mod("sortilege", "9.0", "net/lyof/sortilege/setup/ReloadListener.class");
        // The second call overwrites the same manifest with 9.0, and the audit still refuses
        // because of the file content, so version and content both have to match.
        assertFalse(SortilegeResourceAudit.supported());
        // Each closed(n) adds one successful read and n bytes: 10 + 5 gives 15 bytes over 2 reads,
        // and failed() is counted on its own.
        SortilegeResourceCounters.closed(10);
        SortilegeResourceCounters.closed(5);
        SortilegeResourceCounters.failed();
        assertEquals(Map.of("successfulClosedReads", 2L, "consumedBytes", 15L, "failedReadOrCloseAttempts", 1L),
                SortilegeResourceCounters.snapshot());
    }

    @Test
    void setPropertiesOverrideTheConfigInBothDirections() {
        String[] keys = {"smoothfix.experimental.kiltRegistryCache", "smoothfix.experimental.sortilegeReloadStreamClosure"};
        for (String key : keys) System.clearProperty(key);
        // With no property set, the config value passed in decides the result.
        assertTrue(KiltRegistryCacheAudit.requested(true));
        assertFalse(SortilegeResourceAudit.requested(false));
        for (String key : keys) System.setProperty(key, "TRUE");
        // "TRUE" turns the feature off even when config says true, so any set value other than
        // exact lowercase "true" means off.
        assertFalse(KiltRegistryCacheAudit.requested(true));
        assertFalse(SortilegeResourceAudit.requested(true));
        for (String key : keys) System.setProperty(key, "true");
        // "true" turns the feature on even when config says false.
        assertTrue(KiltRegistryCacheAudit.requested(false));
        assertTrue(SortilegeResourceAudit.requested(false));
    }
}
