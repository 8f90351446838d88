/*
 * Runs the whole start, thread announce, stop and shutdown sequence without setting any
 * experimental flag property, and expects the counts map to stay empty afterwards, so with no
 * flags nothing is attempted and nothing is counted.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class LifecycleRetentionCleanupUnflaggedTest {
    @Test
    void withNoFlagNothingRunsOrCounts() {
        LifecycleRetentionCleanup.install();
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        // The announced thread belongs to the same server, so there is no newer server and no
        // overlap skip to count either.
        LifecycleRetentionCleanup.announceServerThreadStartup(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        LifecycleRetentionCleanup.afterServerShutdown(server);
        assertEquals(Map.of(), LifecycleRetentionCleanup.snapshot().get("counts"));
    }
}
