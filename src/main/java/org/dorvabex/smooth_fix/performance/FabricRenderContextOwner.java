/*
 * Collects worlds the client has left and clears references to them at the end of a later client
 * tick. request adds the previous world to a weakly keyed set and registers the tick handler on
 * its first call. release then runs the enabled cleanups in order: inventory wrappers, the memo
 * owners, and render-context fields reached by reflection. Once those run, finally empties the set
 * whether they succeed or fail, so each closed world is handled on one tick.
 */
package org.dorvabex.smooth_fix.performance;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.dorvabex.smooth_fix.SmoothFix;

/** Experimental: drops stale references to closed client worlds after a disconnect. */
public final class FabricRenderContextOwner {
    private static final boolean ENABLED =
            Boolean.getBoolean("smoothfix.experimental.disconnectedFabricRenderContextCleanup");
    private static final boolean INVENTORIES =
            Boolean.getBoolean("smoothfix.experimental.closedClientInventoryWrapperCleanup");
    /**
     * Backed by a WeakHashMap, so an entry alone never keeps a closed world from being collected.
     */
    private static final Set<class_638> closed =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static boolean installed;
    private FabricRenderContextOwner() {}

    public static void request(class_310 client, class_638 previous) {
        // Does nothing unless at least one of the three cleanups is enabled.
        if ((!ENABLED && !INVENTORIES && !ClosedClientMemoOwners.requested())
                || previous == null || !client.method_18854()) return;
        closed.add(previous);
        // The installed flag registers the tick listener once; later calls only add to the set.
        if (installed) return;
        installed = true;
        ClientTickEvents.END_CLIENT_TICK.register(FabricRenderContextOwner::release);
    }

    private static void release(class_310 client) {
        // This return happens before the try, so when method_18854 is false the entries survive
        // for a later tick instead of being cleared.
        if (closed.isEmpty() || !client.method_18854()) return;
        try {
            // A world equal to the client's current field_1687 is skipped, so a world that is in
            // use again keeps its inventories.
            if (INVENTORIES) {
                for (class_638 previous : closed)
                    if (previous != client.field_1687)
                        LifecycleRetentionCleanup.closedClientInventories(previous);
            }
            if (ClosedClientMemoOwners.requested())
                for (class_638 previous : closed)
                    ClosedClientMemoOwners.release(client, previous);
            // Returning here still reaches finally, so the set is emptied even when only the first
            // two cleanups ran.
            if (!ENABLED) return;
            Class<?> type = Class.forName("net.fabricmc.fabric.impl.client.rendering.WorldRenderContextImpl");
            if (!LifecycleRetentionCleanup.auditedClass(type,
                    "c112bf54f782c9c9bdb8444b60ec982763dc9939f1d4bdfbefd9cdd5b3581459"))
                return;
            Field context = class_761.class.getDeclaredField("context");
            // The renderer's context field must be exactly the audited class; otherwise this
            // throws and the run is counted as failed.
            if (context.getType() != type) throw new IllegalStateException("Audited frame-context shape changed");
            context.setAccessible(true);
            Object owner = context.get(client.field_1769);
            Field world = type.getDeclaredField("world");
            Field entity = type.getDeclaredField("entity");
            if (world.getType() != class_638.class || entity.getType() != class_1297.class)
                throw new IllegalStateException("Audited frame owner fields changed");
            world.setAccessible(true);
            entity.setAccessible(true);
            Object oldWorld = world.get(owner);
            // The world field is cleared only when it holds a world recorded as closed that is not
            // the current one, so a live world is never dropped.
            if (oldWorld instanceof class_638 previous
                    && client.field_1687 != previous && closed.contains(previous)) {
                world.set(owner, null);
                LifecycleRetentionCleanup.recordOwnerRelease(
                        "fabric.closedWorldRenderContextReferencesCleared", 1L);
            }
            Object oldEntity = entity.get(owner);
            // The entity is judged by the world its method_37908 returns, using the same
            // closed-and-not-current test as the world field.
            if (oldEntity instanceof class_1297 ownerEntity
                    && ownerEntity.method_37908() instanceof class_638 previousWorld
                    && client.field_1687 != previousWorld && closed.contains(previousWorld)) {
                entity.set(owner, null);
                LifecycleRetentionCleanup.recordOwnerRelease(
                        "fabric.closedEntityOutlineContextReferencesCleared", 1L);
            }
        } catch (Exception | LinkageError failure) {
            LifecycleRetentionCleanup.recordOwnerRelease("fabric.renderContextCleanupRejectedOrFailed", 1L);
            SmoothFix.logPatchOnce("fabric-frame-owner-rejected",
                    "Closed frame-context cleanup skipped or failed: " + failure.getClass().getSimpleName());
        } finally {
            closed.clear();
        }
    }
}
