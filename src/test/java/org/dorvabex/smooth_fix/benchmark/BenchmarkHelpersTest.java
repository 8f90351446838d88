/*
 * Unit tests for the benchmark helpers: the session snapshot built from system properties and
 * config flags, a gate that holds one pending request, tick counting for spawn readiness, plant
 * eligibility and render focus checks. Each test builds its own helper objects, but the session
 * test writes to the one cached config instance and to JVM-wide properties.
 */
package org.dorvabex.smooth_fix.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Block;
import net.minecraft.class_2261;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.dorvabex.smooth_fix.config.SmoothFixConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BenchmarkHelpersTest {
    @TempDir
    static Path game;

    @Test
    void sessionSnapshotCarriesTheGivenPropertiesAndCandidateFlags() {
        System.setProperty("fabric.gameDir", game.toString());
        System.setProperty("smoothfix.benchmark.sessionId", "run-7");
        // The test expects a condition like this to be reported as unspecified.
        System.setProperty("smoothfix.benchmark.condition", "not valid!");
        // The flag is set on the shared cached config, and candidateFlags in the snapshot then
        // reports it as true.
        SmoothFixConfig.get().immutableModelVariantCache = true;
        Map<String, Object> snapshot = BenchmarkSession.snapshot();
        assertEquals("run-7", snapshot.get("sessionId"));
        assertEquals("unspecified", snapshot.get("condition"));
        assertEquals("none", snapshot.get("optimization"));
        assertEquals(Map.of("betterCavesNoiseAllocationFix", false, "kiltRenderContextAllocationFix", false,
                "immutableModelVariantCache", true, "sortilegeReloadStreamClosureFix", false), snapshot.get("candidateFlags"));
    }

    @Test
    void baselineGateKeepsOnePendingRequestUntilItsOwnerConsumesItInTime() {
        BenchmarkBaselineGate<String> gate = new BenchmarkBaselineGate<>();
        UUID owner = UUID.randomUUID();
        // The request begins at time 0; while it is pending, a second begin by the same owner
        // throws, and a consume by another owner returns null and leaves it pending. Consuming at
        // BUDGET_NANOS - 1 is still in time.
        BenchmarkBaselineGate.Request<String> request = gate.begin(owner, "baseline", 0L);
        assertThrows(IllegalStateException.class, () -> gate.begin(owner, "again", 1L));
        assertNull(gate.consume(UUID.randomUUID(), request.run(), 1L));
        assertTrue(gate.isPending());
        assertSame(request, gate.consume(owner, request.run(), BenchmarkBaselineGate.BUDGET_NANOS - 1));
        assertFalse(gate.isPending());

        // A consume at exactly BUDGET_NANOS, here from another owner, returns null and leaves
        // nothing pending.
        BenchmarkBaselineGate.Request<String> stale = gate.begin(owner, "late", 0L);
        assertNull(gate.consume(UUID.randomUUID(), stale.run(), BenchmarkBaselineGate.BUDGET_NANOS));
        assertFalse(gate.isPending());
    }

    @Test
    void spawnReadinessSettlesAfterFortyTicksWithTheLastTwentySettled() {
        // With matching arguments on every tick, ticks 1 to 39 report false and tick 40 reports
        // true.
        NativeSpawnReadiness readiness = new NativeSpawnReadiness(3);
        for (int tick = 1; tick < 40; tick++) assertFalse(readiness.observe(3, 3, 3, 3));
        assertTrue(readiness.observe(3, 3, 3, 3));

        NativeSpawnReadiness reset = new NativeSpawnReadiness(3);
        // Mismatched first arguments throw, and no tick is counted.
        assertThrows(IllegalArgumentException.class, () -> reset.observe(2, 3, 0, 0));
        assertEquals(0, reset.ticks());
        // Tick 29 is the last unsettled one, so the 20 settled ticks from 30 to 49 make tick 49
        // the first to report true.
        for (int tick = 1; tick < 30; tick++) reset.observe(3, 3, tick == 29 ? 2 : 3, 3);
        for (int tick = 30; tick < 49; tick++) assertFalse(reset.observe(3, 3, 3, 3));
        assertTrue(reset.observe(3, 3, 3, 3));
    }

    @Test
    void thinPlantIsEligibleOnlyForAPlantWithAnEmptyShape() {
        class_2338 position = new class_2338(0, 64, 0);
        assertTrue(ThinPlantOcclusion.eligible(new class_2680(new class_2261(), false), p -> true, position));
        assertFalse(ThinPlantOcclusion.eligible(new class_2680(new Block(), false), p -> true, position));
        assertFalse(ThinPlantOcclusion.eligible(new class_2680(new class_2261(), true), p -> true, position));
    }

    @Test
    void renderFocusIsInvalidOffTheRenderThreadUnfocusedOrWithoutAWindow() throws Exception {
        class_310 client = new class_310(42L);
        // supplyAsync runs the check on a common pool thread rather than the test thread, where
        // valid returns false.
        assertFalse(CompletableFuture.supplyAsync(() -> BenchmarkRenderFocus.valid(client)).get());
        client.focused = false;
        assertFalse(BenchmarkRenderFocus.valid(client));
        // A zero constructor argument is the windowless case named in the test.
        class_310 windowless = new class_310(0L);
        assertFalse(BenchmarkRenderFocus.valid(windowless));
    }
}
