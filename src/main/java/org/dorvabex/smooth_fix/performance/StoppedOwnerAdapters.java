/*
 * Each package-level adapter takes the server that has just stopped, loads its target classes by
 * name and returns without change when LifecycleRetentionCleanup.auditedClass rejects any of them.
 * Field shapes are then checked; an unexpected type, static modifier or runtime class throws
 * IllegalStateException, and failed reflection lookups also propagate to the caller. A reference
 * is released only after the code shows it reaches the ended server. Each write is either a
 * compareAndSet against the value just read or a call into the target's own methods followed by a
 * check, so a value replaced in the meantime is left alone. Each release adds one to a named
 * counter.
 */
package org.dorvabex.smooth_fix.performance;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_155;
import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_3218;
import net.minecraft.class_3244;
import net.minecraft.class_5281;
import net.minecraft.server.MinecraftServer;

/**
 * Releases references to a stopped server that other mods keep in static or
 * singleton state. Each method audits the loaded class bytes and the expected
 * field shape before clearing or replacing a server/world-owning reference.
 */
final class StoppedOwnerAdapters {
    /**
     * Identity sentinel: puffish installs it as the new undo action and then compares the stored
     * value against this exact instance.
     */
    private static final Runnable NO_DISPOSAL = () -> { };

    private StoppedOwnerAdapters() {
    }

    /**
     * A false result makes the calling adapter return silently, while an exception from the check
     * propagates.
     */
    private static boolean audit(Class<?> c, String sha) throws Exception {
        return LifecycleRetentionCleanup.auditedClass(c, sha);
    }

    private static void count(String key) {
        LifecycleRetentionCleanup.recordOwnerRelease(key, 1L);
    }

    /**
     * Requires the declared type to match exactly, not as a subtype, the static modifier to match
     * isStatic and the field to be non-final, so a changed field throws instead of yielding a
     * handle; privateLookupIn is what allows private fields to be read and swapped. A missing
     * field throws NoSuchFieldException from getDeclaredField.
     */
    private static VarHandle handle(Class<?> c, String name, Class<?> type, boolean isStatic)
            throws Exception {
        Field f = c.getDeclaredField(name);
        if (f.getType() != type || Modifier.isStatic(f.getModifiers()) != isStatic
                || Modifier.isFinal(f.getModifiers())) {
            throw new IllegalStateException("Audited mutable field shape changed: "
                    + c.getName() + '.' + name);
        }
        MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(c, MethodHandles.lookup());
        return isStatic ? lookup.findStaticVarHandle(c, name, type)
                : lookup.findVarHandle(c, name, type);
    }

    static void bclib(MinecraftServer ended) throws Exception {
        Class<?> owner = Class.forName("org.betterx.bclib.api.v2.dataexchange.handler.DataExchange");
        Class<?> api = Class.forName("org.betterx.bclib.api.v2.dataexchange.DataExchangeAPI");
        Class<?> connector = Class.forName("org.betterx.bclib.api.v2.dataexchange.ConnectorServerside");
        if (!audit(owner, "b9130b583d4eefaa71eec8950c1f406f0e296b6ae7e80c139ae5e1a078afe566")
                || !audit(api, "ad002a4dade923de59940fcb817b936e70a7932f32cdc415f8cc7f8b259b37f1")
                || !audit(connector, "65b972f068a17fcd0bac821fbf08aabfe90129f754196f976f7c28a2199708d9")) {
            return;
        }
        // Static handle, so get takes no receiver; a null singleton or null connector means there
        // is nothing to release.
        Object singleton = handle(owner, "instance", api, true).get();
        if (singleton == null) return;
        Object value = handle(owner, "server", connector, false).get(singleton);
        if (value == null) return;
        // The expected value is ended rather than the value just read, so a connector that already
        // holds another server is never cleared.
        if (handle(connector, "server", MinecraftServer.class, false)
                .compareAndSet(value, ended, (MinecraftServer) null)) {
            count("bclib.stoppedConnectorServerReferencesCleared");
        }
    }

    static void fakeConnection(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("net.fabricmc.fabric.impl.event.interaction.FakePlayerNetworkHandler");
        if (!audit(type, "5b7e3cf75c19d7672bae3928a30a17dc541edbe1fc56d8f377420bb6710c14d0")) return;
        Field singleton = type.getDeclaredField("FAKE_CONNECTION");
        if (!Modifier.isStatic(singleton.getModifiers()) || singleton.getType() != class_2535.class) {
            throw new IllegalStateException("Audited fake connection changed");
        }
        singleton.setAccessible(true);
        Object connection = singleton.get(null);
        if (connection == null) return;
        // Throws unless class_155.method_16673().method_48019() returns exactly "1.20.1".
        if (!"1.20.1".equals(class_155.method_16673().method_48019())) {
            throw new IllegalStateException("Unaudited native connection version");
        }
        // The listener field is found by type rather than by name: exactly one non-static field of
        // type class_2547 must exist, and zero or several throws.
        List<Field> fields = Arrays.stream(class_2535.class.getDeclaredFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers())
                && f.getType() == class_2547.class)
                .toList();
        if (fields.size() != 1) {
            throw new IllegalStateException("Audited native packet listener shape changed");
        }
        VarHandle listener = handle(class_2535.class, fields.get(0).getName(),
                class_2547.class, false);
        Object previous = listener.get(connection);
        // getClass equality admits only the audited class itself, not a subclass; the class_3244
        // pattern gives access to field_14140 for the ownership check.
        if (previous == null || previous.getClass() != type
                || !(previous instanceof class_3244 handler)) return;
        if (handler.field_14140.method_5682() == ended
                && listener.compareAndSet(connection, previous, (class_2547) null)) {
            count("fabric.stoppedFakeConnectionListenersCleared");
        }
    }

    static void xaeroConfig(MinecraftServer ended) throws Exception {
        Class<?> channel = Class.forName("xaero.lib.common.config.channel.ConfigChannel");
        Class<?> manager = Class.forName("xaero.lib.common.config.server.ServerConfigManager");
        if (!audit(channel, "8ae2738a2f940c90301c0bab86ac1a8721c8b5924d5aae441d42d69e759e75b7")
                || !audit(manager, "04dcf104081330ea68f51a5e4a204fed5d80bf0bbb2e974671e281e060e48fd0")) {
            return;
        }
        // Identity-based, so a manager reached from several roots or fields is examined and
        // counted at most once, even if its equals is overridden.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        VarHandle field = handle(manager, "server", MinecraftServer.class, false);
        // Roots whose classes cannot be loaded are skipped, but a loaded root lacking INSTANCE
        // throws NoSuchFieldException.
        for (String name : List.of("xaero.common.HudMod", "xaero.map.WorldMap", "xaero.lib.XaeroLib")) {
            Class<?> root;
            try {
                root = Class.forName(name);
            } catch (ClassNotFoundException absent) {
                continue;
            }
            Field singleton = root.getDeclaredField("INSTANCE");
            if (!Modifier.isStatic(singleton.getModifiers())) {
                throw new IllegalStateException("Audited Xaero singleton changed");
            }
            singleton.setAccessible(true);
            Object value = singleton.get(null);
            if (value == null) continue;
            // Walks from the singleton's runtime class up through every superclass, taking only
            // non-static fields declared with exactly the channel type.
            for (Class<?> c = value.getClass(); c != null; c = c.getSuperclass()) {
                for (Field member : c.getDeclaredFields()) {
                    if (Modifier.isStatic(member.getModifiers())
                            || member.getType() != channel) continue;
                    member.setAccessible(true);
                    Object config = member.get(value);
                    if (config == null) continue;
                    Object serverConfig = channel.getMethod("getServerConfigManager").invoke(config);
                    if (serverConfig == null || !seen.add(serverConfig)) continue;
                    if (serverConfig.getClass() != manager) {
                        throw new IllegalStateException("Unaudited Xaero manager subtype");
                    }
                    // Skipped entirely when ended.method_3806() is true; otherwise the manager's
                    // server is cleared only while it still equals ended.
                    if (!ended.method_3806()
                            && field.compareAndSet(serverConfig, ended, (MinecraftServer) null)) {
                        count("xaero.stoppedConfigManagerServersCleared");
                    }
                }
            }
        }
    }

    static void puffish(MinecraftServer ended) throws Exception {
        Class<?> skills = Class.forName("net.puffish.skillsmod.SkillsMod");
        Class<?> listener = Class.forName("net.puffish.skillsmod.util.ChangeListener");
        if (!audit(skills, "982b952c8be24eabf277084762f43938074ec5dae49e43aa4ebb2f6bf8a78ab5")
                || !audit(listener, "39548ecef3fdc6c5b61cb0696c5861ffd0ce637941c3e556612cbc834c5ac43a")) {
            return;
        }
        Object singleton = skills.getMethod("getInstance").invoke(null);
        Field categories = skills.getDeclaredField("categories");
        if (categories.getType() != listener) {
            throw new IllegalStateException("Audited Puffish categories changed");
        }
        categories.setAccessible(true);
        Object value = categories.get(singleton);
        VarHandle undo = handle(listener, "undo", Runnable.class, false);
        Object previous = undo.get(value);
        // A null or non-Runnable undo means there is nothing to release.
        if (!(previous instanceof Runnable)) return;
        boolean owned = false;
        // Scans the undo action's own non-static MinecraftServer fields, which for a lambda are
        // its captured values; any one equal to ended marks it owned.
        for (Field capture : previous.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(capture.getModifiers())
                    || capture.getType() != MinecraftServer.class) continue;
            capture.setAccessible(true);
            owned |= capture.get(previous) == ended;
        }
        if (!owned) return;
        // Rather than writing undo directly, the listener's own set method is called with the
        // value from its get method and the no-op sentinel, and the stored undo is then required
        // to be that sentinel.
        Object definitions = listener.getMethod("get").invoke(value);
        listener.getMethod("set", Object.class, Runnable.class).invoke(value, definitions, NO_DISPOSAL);
        if (undo.get(value) != NO_DISPOSAL) {
            throw new IllegalStateException("Native category disposal did not retire its old owner");
        }
        count("puffish.nativeStoppedCategoryDisposalsCompleted");
    }

    static void biolith(MinecraftServer ended) throws Exception {
        Class<?> coordinator = Class.forName("com.terraformersmc.biolith.impl.biome.BiomeCoordinator");
        Class<?> placement = Class.forName("com.terraformersmc.biolith.impl.biome.DimensionBiomePlacement");
        Class<?> state = Class.forName("com.terraformersmc.biolith.impl.config.BiolithState");
        if (!audit(coordinator, "beacdc705d33daca2d8cca377cda809622b1ab2bcea2a9599677a27c9945ef13")
                || !audit(placement, "5db2e765821322b2b56828aab27b0f3cb0ef8ea48fdecf264fa39a45cdae30bb")
                || !audit(state, "f8276e667f4f655b8e3501ef5db00cd724991c88e73da76a4546692f751d84e4")) {
            return;
        }
        Field started = coordinator.getDeclaredField("serverStarted");
        if (started.getType() != boolean.class || !Modifier.isStatic(started.getModifiers())) {
            throw new IllegalStateException("Audited Biolith lifecycle changed");
        }
        started.setAccessible(true);
        // The static serverStarted flag must already be false; if it is still true this throws
        // rather than touching placement state.
        if (started.getBoolean(null)) {
            throw new IllegalStateException("Native Biolith stop has not completed");
        }
        Field world = state.getDeclaredField("world");
        if (world.getType() != class_3218.class) {
            throw new IllegalStateException("Audited Biolith world owner changed");
        }
        world.setAccessible(true);
        VarHandle field = handle(placement, "state", state, false);
        // Each of the three static placement fields is handled on its own; a null placement, or a
        // state that is not exactly the audited class or whose world is not a class_3218, is
        // skipped.
        for (String name : List.of("OVERWORLD", "NETHER", "END")) {
            Field singleton = coordinator.getDeclaredField(name);
            if (!Modifier.isStatic(singleton.getModifiers())
                    || singleton.getType() != placement) {
                throw new IllegalStateException("Audited Biolith placement changed");
            }
            singleton.setAccessible(true);
            Object value = singleton.get(null);
            if (value == null) continue;
            Object previous = field.get(value);
            if (previous == null || previous.getClass() != state
                    || !(world.get(previous) instanceof class_3218 owner)) continue;
            // Cleared only when the world's method_8503() returns ended, by compareAndSet from the
            // exact state object read.
            if (owner.method_8503() == ended
                    && field.compareAndSet(value, previous, null)) {
                count("biolith.stoppedPlacementStatesReleased");
            }
        }
    }

    /**
     * No-op replacement stored in place of the noise function instead of null.
     */
    private static final Consumer<Object> NO_STOPPED_WORLD = value -> { };

    static void betterEnd(MinecraftServer ended) throws Exception {
        Class<?> owner = Class.forName("org.betterx.betterend.world.features.terrain.OreLayerFeature");
        Class<?> noise = Class.forName("org.betterx.bclib.sdf.operator.SDFCoordModify");
        if (!audit(owner, "aa437d0a33055bef7ad4faf098d9a693ab8d2f5b8a6197f5d6069e77d4bba119")
                || !audit(noise, "617859e77e20db16df59029247534ad1316f5c7b24c150e447c8b3dbd05b3d81")) {
            return;
        }
        Field field = owner.getDeclaredField("NOISE");
        if (!Modifier.isStatic(field.getModifiers()) || field.getType() != noise) {
            throw new IllegalStateException("Audited BetterEnd noise owner changed");
        }
        field.setAccessible(true);
        Object instance = field.get(null);
        if (instance == null) return;
        VarHandle function = handle(noise, "function", Consumer.class, false);
        Object previous = function.get(instance);
        // Only lambdas created inside the owner class, whose generated class names begin with the
        // owner name followed by "$$Lambda", are considered; any other function is left alone.
        if (previous == null || !previous.getClass().getName()
                .startsWith(owner.getName() + "$$Lambda")) return;
        boolean owned = false;
        // Captured fields assignable to class_5281 are checked through
        // method_8410().method_8503(); one match with ended is enough.
        for (Field capture : previous.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(capture.getModifiers())
                    || !class_5281.class.isAssignableFrom(capture.getType())) continue;
            capture.setAccessible(true);
            Object value = capture.get(previous);
            owned |= value instanceof class_5281 world
                    && world.method_8410().method_8503() == ended;
        }
        if (owned && !ended.method_3806()
                && function.compareAndSet(
                        instance, previous, NO_STOPPED_WORLD)) {
            count("betterend.stoppedOreFunctionOwnersReleased");
        }
    }

    static void createDamage(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("com.simibubi.create.content.equipment.extendoGrip.ExtendoGripItem");
        if (!audit(type, "a5e4658d4e6621d18f7845e148cd2b9af93e7cf08ee2c7f3a76dac7a54bda2fe")) return;
        VarHandle field = handle(type, "lastActiveDamageSource", class_1282.class, true);
        Object previous = field.get();
        if (!(previous instanceof class_1282 damage)) return;
        boolean owned = false;
        // Both entities from method_5526 and method_5529 are checked, and either may be null;
        // ownership needs one whose method_37908() is a class_3218 whose method_8503() is ended.
        for (class_1297 actor : new class_1297[] { damage.method_5526(), damage.method_5529() }) {
            owned |= actor != null && actor.method_37908() instanceof class_3218 world
                    && world.method_8503() == ended;
        }
        if (owned && !ended.method_3806()
                && field.compareAndSet(previous, (class_1282) null)) {
            count("create.stoppedDamageSourceOwnersReleased");
        }
    }

    /**
     * Searches the runtime class first, then each superclass, returning the value from the first
     * class that declares the field. The type is compared by name so these classes need not be
     * loaded here; a static or wrongly typed field, or no declaration anywhere in the chain,
     * throws IllegalStateException.
     */
    private static Object nativeField(Object value, String name, String expectedType) throws Exception {
        Class<?> type = value.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                if (!field.getType().getName().equals(expectedType) || Modifier.isStatic(field.getModifiers())) {
                    throw new IllegalStateException("Audited quest ownership field changed");
                }
                field.setAccessible(true);
                return field.get(value);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
        throw new IllegalStateException("Audited quest ownership field missing");
    }

    static void questKill(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("dev.muon.questkilltask.QuestProcessor");
        if (!audit(type, "85d9cf1d5968d2923fb3019e9dcc70844c71c3cb035653398be9f6775fdd08f4")) return;
        VarHandle field = handle(type, "killTasks", List.class, true);
        Object previous = field.get();
        if (!(previous instanceof List<?> tasks) || tasks.isEmpty()) return;
        // toArray iterates a copy, and the check is all-or-nothing: if any non-null task leads to
        // a file that is null, not exactly ServerQuestFile, or bound to another server, the method
        // returns with the list untouched. Example: of three tasks, if the second belongs to a
        // newer server, nothing is invalidated.
        for (Object task : tasks.toArray()) {
            if (task == null) continue;
            Object quest = nativeField(task, "quest", "dev.ftb.mods.ftbquests.quest.Quest");
            Object chapter = nativeField(quest, "chapter", "dev.ftb.mods.ftbquests.quest.Chapter");
            Object file = nativeField(chapter, "file", "dev.ftb.mods.ftbquests.quest.BaseQuestFile");
            if (file == null || !file.getClass().getName()
                    .equals("dev.ftb.mods.ftbquests.quest.ServerQuestFile")
                    || nativeField(file, "server", MinecraftServer.class.getName()) != ended) return;
        }
        // The list must still be the exact instance inspected; the static markDirty is then
        // invoked and must leave killTasks null, otherwise this throws without counting.
        if (!ended.method_3806() && field.get() == previous) {
            type.getMethod("markDirty").invoke(null);
            if (field.get() != null) {
                throw new IllegalStateException("Native quest lookup invalidation did not finish");
            }
            count("questkill.nativeStoppedLookupInvalidations");
        }
    }
}
