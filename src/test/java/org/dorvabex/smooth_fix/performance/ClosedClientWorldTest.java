/*
 * Checks that a release requested for a closed client world is held until the end-of-tick event
 * and then runs once. With the three experimental flags set, each cleanup part is attempted, and
 * the counts record the attempted parts as rejectedOrFailed. The Sortilege disconnect path records
 * a false audit for its jar.
 */
package org.dorvabex.smooth_fix.performance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClosedClientWorldTest {
    @TempDir
    static Path game;

    @BeforeAll
    static void flags() {
        System.setProperty("fabric.gameDir", game.toString());
        // The flags are read from system properties, so they are set in @BeforeAll before any
        // cleanup code reads them.
        System.setProperty("smoothfix.experimental.disconnectedFabricRenderContextCleanup", "true");
        System.setProperty("smoothfix.experimental.closedClientInventoryWrapperCleanup", "true");
        System.setProperty("smoothfix.experimental.disconnectedTooltipPlayerCleanup", "true");
    }

    private static Map<?, ?> counts() {
        return (Map<?, ?>) LifecycleRetentionCleanup.snapshot().get("counts");
    }

    @Test
    void requestedReleasesRunOnceAtTheNextRenderThreadTick() throws Exception {
        class_310 client = new class_310(0L);
        class_638 world = new class_638();
        FabricRenderContextOwner.request(client, world);
        Thread other = new Thread(() -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client));
        other.start();
        other.join();
        // A tick fired from another thread runs nothing and leaves the counts empty, yet the
        // request is not lost: it still runs on the next tick from the test thread.
        assertEquals(Map.of(), counts());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        // Each part shows 1 after two ticks, so the second tick found nothing left to run.
        assertEquals(Map.of("fabric-closed-client-inventory-wrappers.rejectedOrFailed", 1L,
                "fabric.renderContextCleanupRejectedOrFailed", 1L), counts());

        LifecycleRetentionCleanup.disconnectedClientWorld(world);
        // This counter has exactly 1 because only the disconnect call just above bumps it.
        assertEquals(1L, counts().get("sortilege-disconnected-client.rejectedOrFailed"));
        // The jar's audit is recorded as false, which matches the refusal counted above.
        assertEquals(Map.of("Sortilege-1.20.1-9.0.jar", false), LifecycleRetentionCleanup.snapshot().get("audits"));
    }
}
