/*
 * Fires server start and stop events through the cleanup installed once in @BeforeAll, with the
 * world map and advancement listener flags set, then inspects the counters and audit results in
 * snapshot(). The tests expect afterServerShutdown to run a pass only for a server that received
 * SERVER_STOPPED while no newer server thread had started, and at most once per server. Counters
 * are global and build up across tests, so each test compares before and after values where it
 * can.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.Reference;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_174;
import net.minecraft.class_2985;
import net.minecraft.class_3324;
import net.minecraft.class_4558;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleRetentionCleanupTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void install() {
        System.setProperty("fabric.gameDir", game.toString());
        System.setProperty("smoothfix.experimental.stoppedWorldMapCleanup", "true");
        System.setProperty("smoothfix.experimental.stoppedAdvancementListenerCleanup", "true");
        LifecycleRetentionCleanup.install();
    }

    /**
     * A counter that was never bumped has no entry, so it reads as 0.
     */
    private static long count(String name) {
        Object value = ((Map<?, ?>) LifecycleRetentionCleanup.snapshot().get("counts")).get(name);
        return value == null ? 0L : (Long) value;
    }

    /**
     * Fires start and then stop, so the cleanup has seen the server through both events, which
     * afterServerShutdown requires.
     */
    private static MinecraftServer startAndStop() {
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        return server;
    }

    @Test
    void stoppedServerGetsOnePassWithRefusalsCountedAndShown() {
        long passes = count("nativeAfterShutdownCleanupPasses");
        long refused = count("alex-world-maps.rejectedOrFailed");
        MinecraftServer server = startAndStop();
        LifecycleRetentionCleanup.afterServerShutdown(server);
        // The second call for the same server adds nothing: passes and the world-map refusal each
        // rise by exactly 1.
        LifecycleRetentionCleanup.afterServerShutdown(server);
        assertEquals(passes + 1, count("nativeAfterShutdownCleanupPasses"));
        assertEquals(refused + 1, count("alex-world-maps.rejectedOrFailed"));
        Map<String, Object> snapshot = LifecycleRetentionCleanup.snapshot();
        assertEquals(true, snapshot.get("experimentalWorldMapsRequested"));
        // The packet handler flag is never set here, so it is reported as not requested.
        assertEquals(false, snapshot.get("experimentalPacketHandlersRequested"));
        // The audit for this jar is recorded as false, which is why the world map part was counted
        // as refused.
        assertEquals(false, ((Map<?, ?>) snapshot.get("audits")).get("alexsmobs-1.22.9.jar"));
    }

    @Test
    void failingPartLeavesTheOthersRunningAndOnlyStoppedTrackersAreCleared() {
        MinecraftServer live = new MinecraftServer();
        MinecraftServer server = startAndStop();
        class_4558<Object> criterion = class_174.register(new class_4558<>());
        class_2985 stopped = new class_2985(new class_3324(server));
        // live never gets a stop event, so the tracker built on its class_3324 has to survive the
        // pass for server.
        class_2985 running = new class_2985(new class_3324(live));
        criterion.listen(stopped, "a");
        criterion.listen(running, "b");
        LifecycleRetentionCleanup.afterServerShutdown(server);
        // Only the listener whose tracker belongs to the stopped server is removed, even though
        // the world map part is refused during the same pass.
        assertFalse(criterion.listening(stopped));
        assertTrue(criterion.listening(running));
        // Exactly one clear call is counted for the one stopped tracker.
        assertEquals(1L, count("criteria.nativeStoppedTrackerClearCalls"));
        assertEquals(true, ((Map<?, ?>) LifecycleRetentionCleanup.snapshot().get("audits")).get("minecraft:1.20.1:criterionOwnershipShape"));
    }

    @Test
    void serverWithoutStoppedEventOrWithANewerServerStartedGetsNoPass() {
        long passes = count("nativeAfterShutdownCleanupPasses");
        MinecraftServer neverStopped = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(neverStopped);
        // neverStopped saw only SERVER_STARTING, so it gets no pass.
        LifecycleRetentionCleanup.afterServerShutdown(neverStopped);
        MinecraftServer old = startAndStop();
        MinecraftServer newer = new MinecraftServer();
        // Announcing a newer server thread before the old server's teardown makes that teardown
        // skip its pass, and the skip is counted instead.
        LifecycleRetentionCleanup.announceServerThreadStartup(newer);
        LifecycleRetentionCleanup.afterServerShutdown(old);
        // reachabilityFence keeps newer strongly reachable up to this point, so it cannot be
        // collected while afterServerShutdown(old) runs.
        Reference.reachabilityFence(newer);
        assertEquals(passes, count("nativeAfterShutdownCleanupPasses"));
        // An absolute 1 works because only this test starts a server thread while an older one is
        // being torn down.
        assertEquals(1L, count("overlappingServerTeardownSkipped"));
    }
}
