/*
 * Clears static fields in two other mods that may still hold a world the client has left. Each
 * field has its own system-property flag. release receives the previous world and runs each
 * enabled cleanup inside attempt, so a failure is counted and logged once and does not stop the
 * other cleanup. Before touching a field, audited pins the exact mod version and class hash, and
 * memo checks the field's shape; an audit mismatch throws before anything is written.
 */
package org.dorvabex.smooth_fix.performance;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.dorvabex.smooth_fix.SmoothFix;

/** Small experimental cleanup. It never runs in the default config path. */
public final class ClosedClientMemoOwners {
    /**
     * Read once at class load. Boolean.getBoolean is true only when the JVM property equals "true"
     * in any case, so both cleanups are off unless asked for.
     */
    private static final boolean PING = Boolean.getBoolean("smoothfix.experimental.closedPingWheelWorldMemoCleanup");
    private static final boolean GLOAM = Boolean.getBoolean("smoothfix.experimental.closedSimplySwordsWorldMemoCleanup");
    private ClosedClientMemoOwners() {}
    static boolean requested() { return PING || GLOAM; }
    static void release(class_310 client, class_638 previous) {
        // Nothing is released while previous is still the client's field_1687, or when
        // method_18854 returns false.
        if (previous == null || client.field_1687 == previous || !client.method_18854()) return;
        if (PING) attempt("pingwheel", () -> ping(previous));
        if (GLOAM) attempt("simplyswords", () -> gloam(previous));
    }

    @FunctionalInterface private interface Action { void run() throws Exception; }
    /**
     * Exceptions and LinkageErrors, such as a missing class, are caught here; other Errors still
     * propagate to the caller.
     */
    private static void attempt(String name, Action work) {
        try { work.run(); }
        catch (Exception | LinkageError failure) {
            LifecycleRetentionCleanup.recordOwnerRelease(name + ".closedWorldMemoRejectedOrFailed", 1L);
            SmoothFix.logPatchOnce("closed-world-memo-" + name, "Closed world memo cleanup skipped or failed: " + name + " (" + failure.getClass().getSimpleName() + ")");
        }
    }
    private static Class<?> audited(String mod, String version, String owner, String hash) throws Exception {
        Optional<ModContainer> installed = FabricLoader.getInstance().getModContainer(mod);
        // The installed version must equal the pinned string exactly; any other version, or no mod
        // at all, counts as unaudited.
        if (installed.isEmpty() || !installed.get().getMetadata().getVersion().getFriendlyString().equals(version))
            throw new IllegalStateException("Unaudited mod version");
        Class<?> type = Class.forName(owner);
        if (!LifecycleRetentionCleanup.auditedClass(type, hash))
            throw new IllegalStateException("Unaudited class");
        return type;
    }
    private static Field memo(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // The field must be static, not final, and declared exactly as class_638; otherwise the
        // reads and writes below would rest on a shape that was never audited.
        if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || field.getType() != class_638.class)
            throw new IllegalStateException("Audited memo shape changed");
        field.setAccessible(true);
        return field;
    }
    private static void ping(class_638 previous) throws Exception {
        Class<?> type = audited("pingwheel", "1.12.1", "nx.pingwheel.common.core.GameContext",
                "2cf01d90b0989a8d11ef65d9fe831c78035934614430544aff4b9184353eb550");
        Field field = memo(type, "lastWorld");
        // Only a memo that still holds the closed world is cleared; a memo already pointing
        // elsewhere is left alone and nothing is counted.
        if (field.get(null) != previous) return;
        field.set(null, null);
        LifecycleRetentionCleanup.recordOwnerRelease("pingwheel.closedWorldMemosReleased", 1L);
    }
    private static void gloam(class_638 previous) throws Exception {
        Class<?> type = audited("simplyswords", "1.70.2-1.20.1",
                "net.sweenus.simplyswords.client.renderer.ObserverStatusVisualRenderer",
                "bf6f1526ca9e838d647c80b519b99b986cb9a930f21661d5be1877aec07fc0ff");
        Field field = memo(type, "gloamWorld");
        if (field.get(null) != previous) return;
        // This memo is not written directly. The mod's own public static beginWorldFrame is
        // invoked, then the field is re-read to confirm it no longer holds previous.
        Method nativeReset = type.getMethod("beginWorldFrame");
        if (!Modifier.isStatic(nativeReset.getModifiers()) || nativeReset.getReturnType() != void.class)
            throw new IllegalStateException("Audited native reset shape changed");
        nativeReset.invoke(null);
        if (field.get(null) == previous) throw new IllegalStateException("Native reset retained closed owner");
        LifecycleRetentionCleanup.recordOwnerRelease("simplyswords.nativeClosedWorldMemoResets", 1L);
    }
}
