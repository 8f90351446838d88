/*
 * Releases static references that other loaded libraries keep to a Minecraft server or client
 * world after it is gone, with each cleanup path switched on by its own system property read once
 * at class load. install hooks server starting, which records the newest server in a weak
 * reference, and server stopped, which adds the server to a weak set of stopped tokens.
 * afterServerShutdown acts only on a server found in that set and not superseded by a newer one,
 * then runs each enabled cleanup through guarded, so one failure only bumps a counter and logs.
 * Before touching another library's private state, a cleanup checks a SHA-256 of the installed jar
 * or class file and caches the verdict in audits. Removals match by identity or compare-and-set
 * against the stopped server, and snapshot reports the flags, the audit verdicts and the summed
 * counters.
 */
package org.dorvabex.smooth_fix.performance;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_174;
import net.minecraft.class_179;
import net.minecraft.class_1799;
import net.minecraft.class_2586;
import net.minecraft.class_2985;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_4558;
import net.minecraft.server.MinecraftServer;

import org.dorvabex.smooth_fix.SmoothFix;

public final class LifecycleRetentionCleanup {
    /**
     * Boolean.getBoolean is true only when the property equals "true" ignoring case; the value is
     * fixed once the class loads, so setting the property later has no effect.
     */
    private static final boolean WORLDS = Boolean.getBoolean("smoothfix.experimental.stoppedWorldMapCleanup");
    private static final boolean PACKETS = Boolean.getBoolean("smoothfix.experimental.stoppedPacketHandlerCleanup");
    private static final boolean TOOLTIPS = Boolean.getBoolean("smoothfix.experimental.disconnectedTooltipPlayerCleanup");
    /**
     * Audit verdicts keyed by jar file name, by "class:" plus a class resource path, or by the
     * single criterion-shape marker; false verdicts are cached too, so a rejected jar or class is
     * not hashed again.
     */
    private static final Map<String, Boolean> audits = new ConcurrentHashMap<>();
    /**
     * Counter per name, created on first use by add and summed only when snapshot is taken.
     */
    private static final Map<String, LongAdder> counts = new ConcurrentHashMap<>();
    private static final boolean CRITERIA = Boolean.getBoolean("smoothfix.experimental.stoppedAdvancementListenerCleanup");
    private static final boolean SIMPLE = Boolean.getBoolean("smoothfix.experimental.stoppedSimpleNetworkingServerCleanup");
    private static final boolean PORTING = Boolean.getBoolean("smoothfix.experimental.stoppedPortingLibServerCleanup");
    private static final Supplier<MinecraftServer> NO_SERVER = () -> null;
    private static final boolean FAKE = Boolean.getBoolean("smoothfix.experimental.stoppedFabricFakePlayerCleanup");
    private static final boolean CITADEL = Boolean.getBoolean("smoothfix.experimental.stoppedCitadelServerCleanup");
    private static final boolean XAERO = Boolean.getBoolean("smoothfix.experimental.stoppedXaeroServerCleanup");
    private static final boolean INVENTORIES = Boolean.getBoolean("smoothfix.experimental.stoppedFabricInventoryWrapperCleanup");
    private static final boolean DISENCHANT = Boolean.getBoolean("smoothfix.experimental.stoppedDisenchantingServerCleanup");
    private static final boolean MELODY = Boolean.getBoolean("smoothfix.experimental.stoppedImmersiveMelodiesServerCleanup");
    private static final boolean NERUINA = Boolean.getBoolean("smoothfix.experimental.stoppedNeruinaLevelCleanup");
    private static final boolean BCLIB = Boolean.getBoolean("smoothfix.experimental.stoppedBclibConnectorCleanup");
    private static final boolean FAKE_CONNECTION = Boolean.getBoolean("smoothfix.experimental.stoppedFabricFakeConnectionCleanup");
    private static final boolean XAERO_CONFIG = Boolean.getBoolean("smoothfix.experimental.stoppedXaeroConfigServerCleanup");
    private static final boolean PUFFISH = Boolean.getBoolean("smoothfix.experimental.stoppedPuffishDisposalCleanup");
    private static final boolean BIOLITH = Boolean.getBoolean("smoothfix.experimental.stoppedBiolithPlacementStateCleanup");
    private static final boolean ORE = Boolean.getBoolean("smoothfix.experimental.stoppedBetterEndOreFunctionCleanup");
    private static final boolean CLIENT_INVENTORIES = Boolean.getBoolean("smoothfix.experimental.closedClientInventoryWrapperCleanup");
    private static final boolean CREATE_DAMAGE = Boolean.getBoolean("smoothfix.experimental.stoppedCreateDamageSourceCleanup");
    private static final boolean QUEST_KILL = Boolean.getBoolean("smoothfix.experimental.stoppedQuestKillTaskCacheCleanup");
    /**
     * Weak keys let a stopped server be collected even if afterServerShutdown is never called for
     * it; the synchronized map makes add and remove from different threads consistent.
     */
    private static final Set<MinecraftServer> stoppedTokens = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
    private static final Object SERVER_LIFECYCLE_LOCK = new Object();
    /**
     * Guarded by SERVER_LIFECYCLE_LOCK; held weakly so this class never keeps a server alive by
     * itself.
     */
    private static WeakReference<MinecraftServer> newestServer = new WeakReference<>(null);

    private LifecycleRetentionCleanup() {}

    /**
     * TOOLTIPS and CLIENT_INVENTORIES are left out because their paths run from the client world
     * methods below, not from server lifecycle events.
     */
    private static boolean serverRequested() {
        return WORLDS
                || PACKETS
                || CRITERIA
                || SIMPLE
                || PORTING
                || FAKE
                || CITADEL
                || XAERO
                || INVENTORIES
                || DISENCHANT
                || MELODY
                || NERUINA
                || BCLIB
                || FAKE_CONNECTION
                || XAERO_CONFIG
                || PUFFISH
                || BIOLITH
                || ORE
                || CREATE_DAMAGE
                || QUEST_KILL;
    }

    /**
     * Registers nothing when no server flag is set; a second call would register both handlers
     * again, which is harmless since both are idempotent.
     */
    public static void install() {
        if (!serverRequested()) return;
        ServerLifecycleEvents.SERVER_STARTING.register(LifecycleRetentionCleanup::beforeServerThreadStartup);
        // The token added here is what afterServerShutdown requires before it does any work.
        ServerLifecycleEvents.SERVER_STOPPED.register(stoppedTokens::add);
    }

    /**
     * Keeps the newest started server. If server A starts and then B starts before A's shutdown
     * pass runs, the reference becomes B and A's pass is skipped as overlapping.
     */
    public static void beforeServerThreadStartup(MinecraftServer server) {
        if (!serverRequested()) return;
        synchronized (SERVER_LIFECYCLE_LOCK) {
            if (newestServer.get() != server) newestServer = new WeakReference<>(server);
        }
    }

    /**
     * Same bookkeeping as SERVER_STARTING but counted separately, so snapshot shows how often the
     * early entry point ran.
     */
    public static void announceServerThreadStartup(MinecraftServer server) {
        if (!serverRequested()) return;
        beforeServerThreadStartup(server);
        add("nativeEarlyServerThreadEntries", 1);
    }

    /**
     * The token removal makes the pass run at most once per stop event, and a server that never
     * fired SERVER_STOPPED returns here untouched.
     */
    public static void afterServerShutdown(MinecraftServer server) {
        if (!serverRequested() || !stoppedTokens.remove(server)) return;
        synchronized (SERVER_LIFECYCLE_LOCK) {
            MinecraftServer current = newestServer.get();
            // A null reference, because it was cleared or collected, does not block the pass; only
            // a different live server does. Example: A stopped while B is already recorded, so
            // current is B, the counter rises and nothing is cleared.
            if (current != null && current != server) {
                add("overlappingServerTeardownSkipped", 1);
                return;
            }
            try {
            add("nativeAfterShutdownCleanupPasses", 1);
            // Each step is wrapped on its own, so a thrown audit or shape check skips only that
            // step and the later ones still run.
            if (PUFFISH) guarded("puffish-stopped-category-disposal", () -> StoppedOwnerAdapters.puffish(server));
            if (SIMPLE) guarded("simplenetworking-stopped-server", () -> simple(server));
            if (PORTING) guarded("portinglib-stopped-server", () -> porting(server));
            if (CITADEL) guarded("citadel-stopped-server", () -> citadel(server));
            if (XAERO) guarded("xaero-stopped-server", () -> xaero(server));
            if (DISENCHANT) guarded("disenchanting-stopped-server", () -> disenchant(server));
            if (MELODY) guarded("immersive-melodies-stopped-server", () -> melody(server));
            if (NERUINA) guarded("neruina-stopped-level", () -> neruina(server));
            if (INVENTORIES) guarded("fabric-stopped-inventory-wrappers", () -> inventories(server));
            if (WORLDS) {
                guarded("alex-world-maps", () -> alex(server));
                guarded("simplybows-world-maps", () -> bows(server));
            }
            if (PACKETS) guarded("badpackets-stopped-handler", () -> packets(server));
            if (CRITERIA) guarded("native-stopped-advancement-listeners", () -> criteria(server));
            if (FAKE) guarded("fabric-stopped-fake-player-cache", () -> fakePlayers(server));
            if (BCLIB) guarded("bclib-stopped-connector", () -> StoppedOwnerAdapters.bclib(server));
            if (FAKE_CONNECTION) guarded("fabric-stopped-fake-connection", () -> StoppedOwnerAdapters.fakeConnection(server));
            if (XAERO_CONFIG) guarded("xaero-stopped-config-server", () -> StoppedOwnerAdapters.xaeroConfig(server));
            if (BIOLITH) guarded("biolith-stopped-placement-state", () -> StoppedOwnerAdapters.biolith(server));
            if (ORE) guarded("betterend-stopped-ore-function", () -> StoppedOwnerAdapters.betterEnd(server));
            if (CREATE_DAMAGE) guarded("create-stopped-damage-source", () -> StoppedOwnerAdapters.createDamage(server));
            if (QUEST_KILL) guarded("questkill-stopped-lookup", () -> StoppedOwnerAdapters.questKill(server));
            } finally {
                // Clears the reference only if it still names this server, so a server that
                // started during the pass stays recorded.
                if (newestServer.get() == server) newestServer.clear();
            }
        }
    }

    /**
     * Clears the static player and stack pair stored on class_1799 when the stored player's
     * method_37908() is the world being left; a null previous world does nothing.
     */
    public static void disconnectedClientWorld(net.minecraft.class_1937 previous) {
        if (!TOOLTIPS || previous == null) return;
        guarded("sortilege-disconnected-client", () -> clearPlayer(p -> p.method_37908() == previous));
    }

    /**
     * Entries keep insertion order; the render-context flag is read live from its property rather
     * than from a constant. Counts go into a TreeMap so keys come out sorted, and each sum is a
     * point-in-time read that may miss concurrent adds.
     */
    public static Map<String, Object> snapshot() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("experimentalWorldMapsRequested", WORLDS);
        out.put("experimentalPacketHandlersRequested", PACKETS);
        out.put("experimentalTooltipPlayerRequested", TOOLTIPS);
        out.put("experimentalAdvancementListenersRequested", CRITERIA);
        out.put("experimentalSimpleNetworkingRequested", SIMPLE);
        out.put("experimentalPortingLibRequested", PORTING);
        out.put("experimentalFabricFakePlayersRequested", FAKE);
        out.put("experimentalCitadelRequested", CITADEL);
        out.put("experimentalXaeroRequested", XAERO);
        out.put("experimentalFabricRenderContextRequested", Boolean.getBoolean("smoothfix.experimental.disconnectedFabricRenderContextCleanup"));
        out.put("experimentalFabricInventoryWrappersRequested", INVENTORIES);
        out.put("experimentalDisenchantingServerRequested", DISENCHANT);
        out.put("experimentalImmersiveMelodiesServerRequested", MELODY);
        out.put("experimentalNeruinaLevelRequested", NERUINA);
        out.put("experimentalBclibConnectorRequested", BCLIB);
        out.put("experimentalFakeConnectionRequested", FAKE_CONNECTION);
        out.put("experimentalXaeroConfigRequested", XAERO_CONFIG);
        out.put("experimentalPuffishDisposalRequested", PUFFISH);
        out.put("experimentalBiolithPlacementRequested", BIOLITH);
        out.put("experimentalBetterEndOreRequested", ORE);
        out.put("experimentalClosedClientInventoriesRequested", CLIENT_INVENTORIES);
        out.put("experimentalCreateDamageRequested", CREATE_DAMAGE);
        out.put("experimentalQuestKillCacheRequested", QUEST_KILL);
        out.put("audits", Map.copyOf(audits));
        Map<String, Long> result = new TreeMap<>();
        counts.forEach((k, v) -> result.put(k, v.sum()));
        out.put("counts", result);
        return out;
    }

    // Lets the owner adapters record their release counts here.
    static void recordOwnerRelease(String name, long n) { add(name, n); }

    /**
     * computeIfAbsent creates one LongAdder per name, so concurrent callers share it; adding zero
     * still creates the key, which makes a step that ran but removed nothing visible in snapshot.
     */
    private static void add(String name, long n) {
        counts.computeIfAbsent(name, k -> new LongAdder()).add(n);
    }

    /**
     * LinkageError covers a target library that is absent or differs at link time; other Errors
     * still propagate. The log key is per step name, so repeated failures of one step log once but
     * each is counted.
     */
    private static void guarded(String name, Work work) {
        try {
            work.run();
        } catch (Exception | LinkageError e) {
            add(name + ".rejectedOrFailed", 1);
            SmoothFix.logPatchOnce(name + "-rejected", "Lifecycle cleanup component skipped or failed: " + name + " (" + e.getClass().getSimpleName() + ")");
        }
    }

    // Hash check of an installed mod jar for the owner adapters; throws when
    // the jar is missing or differs, so an unaudited replacement clears nothing.
    static boolean auditedJar(String file, String sha) throws Exception { return audit(file, sha); }

    /**
     * A cached verdict returns at once: the first failed check throws, so guarded counts it, but
     * later calls return false and callers just return without counting.
     */
    private static boolean audit(String file, String sha) throws Exception {
        Boolean known = audits.get(file);
        if (known != null) return known;
        // The jar is looked up only by file name under the game directory's mods folder, so a
        // renamed but identical jar fails the check.
        Path path = FabricLoader.getInstance().getGameDir().resolve("mods").resolve(file).normalize();
        boolean accepted = false;
        if (Files.isRegularFile(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(path)) {
                // Streams the jar through a 16 KiB buffer instead of reading it whole.
                byte[] buffer = new byte[16 * 1024]; int n;
                while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
            }
            // HexFormat.of() produces lowercase hex, so the expected hash must be lowercase to
            // match.
            accepted = HexFormat.of().formatHex(digest.digest()).equals(sha);
        }
        audits.put(file, accepted);
        if (!accepted) throw new IllegalStateException("Unaudited installed jar: " + file);
        return true;
    }

    /**
     * Resolves a private static Map field by name; a non-static field, a non-Map type or a null
     * value throws, which guarded turns into a skipped step.
     */
    private static Map<?, ?> map(String owner, String name) throws Exception {
        Class<?> c = Class.forName(owner);
        Field f = c.getDeclaredField(name);
        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !Map.class.isAssignableFrom(f.getType())) {
            throw new IllegalStateException("Audited map shape changed");
        }
        // The neighbor maps are private static fields. We only inspect/remove
        // entries proven to belong to the stopped server; a shape change
        // throws, so this neighbor is skipped instead of touching live keys.
        f.setAccessible(true);
        Object value = f.get(null);
        if (value instanceof Map<?, ?> result) return result;
        throw new IllegalStateException("Missing native map");
    }

    /**
     * Iterates a copied key array so callers can remove entries from the map without disturbing
     * this loop; only class_3218 keys whose method_8503() is the ended server are kept.
     */
    private static List<class_3218> ownedWorlds(MinecraftServer ended, Map<?, ?> map) {
        List<class_3218> worlds = new ArrayList<>();
        for (Object key : map.keySet().toArray()) {
            if (key instanceof class_3218 w && w.method_8503() == ended) worlds.add(w);
        }
        return worlds;
    }

    /**
     * Clears both named maps by removing keys owned by the ended server, adding each map's removal
     * count, even when it is zero.
     */
    private static void alex(MinecraftServer ended) throws Exception {
        if (!audit("alexsmobs-1.22.9.jar", "16bc5bcc19db9029c24f951346ec71098e6f5b0afef96e61894a2e9407aad37c")) return;
        for (String[] target : new String[][]{{"com.github.alexthe666.alexsmobs.event.ServerEvents","BEACHED_CACHALOT_WHALE_SPAWNER_MAP"},{"com.github.alexthe666.alexsmobs.world.AMWorldData","dataMap"}}) {
            Map<?, ?> map = map(target[0], target[1]);
            int removed = 0;
            for (class_3218 w : ownedWorlds(ended, map)) { map.remove(w); removed++; }
            add("alex." + target[1] + ".stoppedWorldEntriesRemoved", removed);
        }
    }

    /**
     * Gathers worlds from both maps into one identity set, so a world keyed in both is cleared
     * once, then calls the target's public static clearWorld(class_3218) for each.
     */
    private static void bows(MinecraftServer ended) throws Exception {
        if (!audit("simplybows-0.1.4.jar", "f642fbe765dd41075ae6f0dd6f52c203c2755952ee62e796211027495bd8fc03")) return;
        String owner = "net.sweenus.simplybows.world.EarthChaosSunderManager";
        Map<?, ?> fields = map(owner, "ACTIVE_FIELDS");
        Map<?, ?> ticks = map(owner, "NEXT_ORPHAN_VISUAL_CLEANUP_TICK");
        java.util.Set<class_3218> worlds = Collections.newSetFromMap(new IdentityHashMap<>());
        worlds.addAll(ownedWorlds(ended, fields));
        worlds.addAll(ownedWorlds(ended, ticks));
        java.lang.reflect.Method nativeClear = Class.forName(owner).getMethod("clearWorld", class_3218.class);
        for (class_3218 world : worlds) {
            // Use the library's own clearWorld teardown, then verify both maps.
            nativeClear.invoke(null, world);
            // A world left in either map throws, which stops the loop, so later worlds are not
            // cleared in this pass.
            if (fields.containsKey(world) || ticks.containsKey(world)) {
                throw new IllegalStateException("Native clearWorld did not retire both owned entries");
            }
            add("simplybows.nativeClearWorldCalls", 1);
        }
    }

    /**
     * Reads the public static C2S registry and its private handlers set, then disconnects each
     * handler whose private server field holds the ended server.
     */
    private static void packets(MinecraftServer ended) throws Exception {
        if (!audit("badpackets-fabric-0.4.3.jar", "4a6b84ce20d7a35d17ef86fe29417de6f25704f478ee2f5f92c7c2ee76ea899e")) return;
        Class<?> registryClass = Class.forName("lol.bai.badpackets.impl.registry.ChannelRegistry");
        Class<?> handlerClass = Class.forName("lol.bai.badpackets.impl.handler.ServerPacketHandler");
        Object registry = registryClass.getField("C2S").get(null);
        java.lang.reflect.Field handlers = registryClass.getDeclaredField("handlers");
        java.lang.reflect.Field server = handlerClass.getDeclaredField("server");
        handlers.setAccessible(true); server.setAccessible(true);
        if (!(handlers.get(registry) instanceof java.util.Set<?> set)) throw new IllegalStateException("Native handler registry shape changed");
        java.lang.reflect.Method disconnect = handlerClass.getMethod("onDisconnect");
        // Loops over an array copy because onDisconnect is expected to remove the handler from the
        // same set.
        for (Object handler : set.toArray()) {
            if (handlerClass.isInstance(handler) && server.get(handler) == ended) {
                // Use the handler's own disconnect, which must unregister it.
                disconnect.invoke(handler);
                // The set must no longer hold the handler after the call; otherwise the step
                // throws and later handlers are left.
                if (set.contains(handler)) throw new IllegalStateException("Native onDisconnect did not unregister stopped handler");
                add("badpackets.nativeStoppedHandlerDisconnectCalls", 1);
            }
        }
    }

    /**
     * Runs only when class_155.method_16673().method_48019() returns the string "1.20.1"; any
     * other value throws before reflection starts.
     */
    private static void criteria(MinecraftServer ended) throws Exception {
        if (!"1.20.1".equals(net.minecraft.class_155.method_16673().method_48019())) throw new IllegalStateException("Unaudited native Minecraft version");
        // Fields are found by type, not name: class_4558 must declare exactly one instance Map
        // field and class_2985 exactly one class_3324 field, or the step throws.
        List<Field> maps = Arrays.stream(class_4558.class.getDeclaredFields()).filter(f -> !java.lang.reflect.Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())).toList();
        List<Field> managers = Arrays.stream(class_2985.class.getDeclaredFields()).filter(f -> !java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == class_3324.class).toList();
        if (maps.size() != 1 || managers.size() != 1) throw new IllegalStateException("Audited native criterion/tracker shape changed");
        Field listeners = maps.get(0); Field manager = managers.get(0);
        listeners.setAccessible(true); manager.setAccessible(true);
        // Identity set so a tracker listed under several criteria is cleared once.
        Set<class_2985> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Map<?, ?>> nativeMaps = new ArrayList<>();
        // Scans every criterion from class_174.method_766(); only class_4558 instances carry the
        // listener map, and a tracker belongs to the stopped server when its class_3324 field's
        // method_14561() returns it.
        for (class_179<?> criterion : class_174.method_766()) {
            if (!(criterion instanceof class_4558<?>)) continue;
            if (!(listeners.get(criterion) instanceof Map<?, ?> progressions)) throw new IllegalStateException("Missing native listener map");
            nativeMaps.add(progressions);
            for (Object key : progressions.keySet().toArray()) {
                if (key instanceof class_2985 tracker
                        && manager.get(tracker) instanceof class_3324 owners
                        && owners.method_14561() == ended) owned.add(tracker);
            }
        }
        // Recorded only after every listener map was read without a shape error, so snapshot shows
        // the field layout was accepted.
        audits.put("minecraft:1.20.1:criterionOwnershipShape", true);
        for (class_2985 tracker : owned) {
            // Let the tracker unregister its own listeners.
            tracker.method_12881();
            add("criteria.nativeStoppedTrackerClearCalls", 1);
        }
        // Checks every collected map against every cleared tracker after all clears, so any
        // leftover fails the step even though the clears already ran.
        for (Map<?, ?> map : nativeMaps) for (class_2985 tracker : owned) if (map.containsKey(tracker)) throw new IllegalStateException("Native clearCriteria left stopped listener references");
        add("criteria.nativeRegisteredMapsInspected", nativeMaps.size());
    }

    /**
     * Hashes the class bytes fetched from the type's own loader. Example: a.b.C reads resource
     * "a/b/C.class" under key "class:a/b/C.class", so it cannot collide with a jar name. Unlike
     * audit, a cached false verdict throws on every call.
     */
    static boolean auditedClass(Class<?> type, String expected) throws Exception {
        String resource = type.getName().replace('.', '/') + ".class";
        String key = "class:" + resource;
        Boolean accepted = audits.get(key);
        if (accepted == null) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = type.getClassLoader().getResourceAsStream(resource)) {
                if (input == null) throw new IllegalStateException("Missing selected class resource");
                byte[] buffer = new byte[16 * 1024]; int n;
                while ((n = input.read(buffer)) != -1) digest.update(buffer, 0, n);
            }
            accepted = HexFormat.of().formatHex(digest.digest()).equals(expected);
            audits.put(key, accepted);
        }
        if (!accepted) throw new IllegalStateException("Unknown selected native library class");
        return true;
    }

    /**
     * Checks the field is static with exactly the given type, then builds a VarHandle through a
     * private lookup so callers can compareAndSet a private static field.
     */
    private static java.lang.invoke.VarHandle serverField(Class<?> type, String name, Class<?> fieldType) throws Exception {
        Field f = type.getDeclaredField(name);
        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType() != fieldType) {
            throw new IllegalStateException("Audited server reference shape changed");
        }
        return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).findStaticVarHandle(type, name, fieldType);
    }

    /**
     * compareAndSet(ended, null) clears the field only while it still holds the ended server by
     * identity, so a newer server's reference stays; the counter rises only on success.
     */
    private static void simple(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("me.pepperbell.simplenetworking.SimpleNetworking");
        if (!auditedClass(type, "fc7864e13a3516211f36f52e29cd4c05a8d009c04579e8207154d99d52db0db4")) return;
        if (serverField(type, "currentServer", MinecraftServer.class).compareAndSet(ended, null)) add("simplenetworking.stoppedServerReferencesCleared", 1);
    }

    /**
     * Both classes must pass their hash check before either field is changed.
     */
    private static void porting(MinecraftServer ended) throws Exception {
        Class<?> hooks = Class.forName("io.github.fabricators_of_create.porting_lib.util.ServerLifecycleHooks");
        Class<?> provider = Class.forName("io.github.fabricators_of_create.porting_lib.util.LogicalSidedProvider");
        if (!auditedClass(hooks, "2b8e75439e87ad6e3d8898d00c67869b5aca0172e8ffc06303756ad02c5e5f56")
                || !auditedClass(provider, "c676599f660d45371081c3098aae4814b76a944e9a377941d46b6848f8ec4cd3")) return;
        if (serverField(hooks, "currentServer", MinecraftServer.class).compareAndSet(ended, null)) add("portinglib.stoppedServerReferencesCleared", 1);
        // Swap the server supplier only while it still returns the stopped
        // server, so a replacement supplier is left in place.
        java.lang.invoke.VarHandle f = serverField(provider, "server", Supplier.class);
        // Calls the current supplier once; if it yields the ended server, compareAndSet swaps it
        // for NO_SERVER, and a supplier replaced in between makes the swap fail without counting.
        Object previous = f.get();
        if (previous instanceof Supplier<?> supplier && supplier.get() == ended
                && f.compareAndSet(previous, NO_SERVER)) {
            add("portinglib.stoppedServerSuppliersReleased", 1);
        }
    }

    /**
     * Drops inventory wrapper entries whose owning world is the closed client world, compared by
     * identity.
     */
    static void closedClientInventories(net.minecraft.class_1937 previous) {
        if (!CLIENT_INVENTORIES || previous == null) return;
        guarded("fabric-closed-client-inventory-wrappers", () -> releaseInventoryOwners(world -> world == previous, "fabric.closedClientInventoryWrapperEntriesRemoved"));
    }

    /**
     * Only worlds that are class_3218 with method_8503() equal to the ended server match; a null
     * or other world type never does.
     */
    private static void inventories(MinecraftServer ended) throws Exception {
        releaseInventoryOwners(world -> world instanceof class_3218 owner && owner.method_8503() == ended, "fabric.stoppedInventoryWrapperEntriesRemoved");
    }

    /**
     * Works out each key's world: class_2586 through method_10997(), class_1297 through
     * method_37908(), class_1661 through its field_7546 owner's method_37908(), and one anonymous
     * inventory class through its enclosing block entity. Other key types leave world null, which
     * neither predicate accepts.
     */
    private static void releaseInventoryOwners(java.util.function.Predicate<net.minecraft.class_1937> matches, String counter) throws Exception {
        Class<?> type = Class.forName("net.fabricmc.fabric.impl.transfer.item.InventoryStorageImpl");
        if (!auditedClass(type, "6a385fa0f361768083e61cb32c5db11f7744e94718d104ddd63674d777f134f8")) return;
        java.lang.reflect.Field f = type.getDeclaredField("WRAPPERS");
        if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) || !java.util.Map.class.isAssignableFrom(f.getType())) {
            throw new IllegalStateException("Audited inventory cache shape changed");
        }
        f.setAccessible(true);
        // A ConcurrentMap is required so remove(key, value) below is atomic.
        if (!(f.get(null) instanceof java.util.concurrent.ConcurrentMap<?, ?> wrappers)) throw new IllegalStateException("Audited concurrent inventory cache changed");
        for (Object key : wrappers.keySet().toArray()) {
            net.minecraft.class_1937 world = null;
            if (key instanceof class_2586 block) world = block.method_10997();
            else if (key instanceof class_1297 entity) world = entity.method_37908();
            else if (key instanceof net.minecraft.class_1661 inventory) world = inventory.field_7546.method_37908();
            else if (key.getClass().getName().equals("dev.shadowsoffire.apotheosis.ench.table.ApothEnchantTile$1")) {
                // Zenith's anonymous inventory is owned by its enchanting table
                // block entity. The jar SHA pins both parent field name and type.
                if (!audit("zenith_renewed-2.0.2.jar", "e3a589ebc4ca43b4f02a8a18259e8b5fd1e796fbb0557d28edf0461bef11777c")) continue;
                // The field holding the enclosing instance must have the expected owner type; a
                // failed jar check throws on the first key, ending the step, but on later keys the
                // cached false just skips them.
                java.lang.reflect.Field parent = key.getClass().getDeclaredField("this$0");
                if (!parent.getType().getName().equals("dev.shadowsoffire.apotheosis.ench.table.ApothEnchantTile")) {
                    throw new IllegalStateException("Audited Zenith inventory owner changed");
                }
                parent.setAccessible(true);
                if (!(parent.get(key) instanceof class_2586 block)) throw new IllegalStateException("Missing audited Zenith block owner");
                world = block.method_10997();
            }
            if (matches.test(world)) {
                // remove(key, previous) succeeds only if the entry is unchanged since get; a
                // wrapper stored concurrently stays and is not counted.
                Object previous = wrappers.get(key);
                if (previous != null && wrappers.remove(key, previous)) add(counter, 1);
            }
        }
    }

    private static void neruina(MinecraftServer ended) throws Exception {
        // The jar hash pins the owner, and the class hash pins the exact level
        // field. Disagreement skips adapter work instead of mutating.
        if (!audit("neruina-3.3.3+1.20.1-fabric.jar","2f43debd78cd92c704b404474d5dec7bf80381970ba09ead9943cd9705b98adc")) return;
        Class<?> type = Class.forName("com.bawnorton.neruina.handler.PersitanceHandler");
        if (!auditedClass(type, "6785402688433f1f061230664bc11d660922f1ac25b0b11729d6180c7bfe5144")) return;
        java.lang.invoke.VarHandle f = serverField(type, "level", class_3218.class);
        // Reads the level first and checks that its method_8503() is the ended server; the
        // compareAndSet then leaves any level stored after that read.
        Object previous = f.get();
        if (previous instanceof class_3218 world && world.method_8503() == ended
                && f.compareAndSet(previous, null)) add("neruina.stoppedLevelReferencesCleared", 1);
    }

    /**
     * Same compare-and-clear of a static server field, gated on a class hash.
     */
    private static void melody(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("immersive_melodies.resources.ServerMelodyManager");
        if (!auditedClass(type, "8995c99b7dc58c7e2a1b843802984f32e86ee809e0ac6d947871bf4eeaedc758")) return;
        if (serverField(type, "server", MinecraftServer.class).compareAndSet(ended, null)) add("immersiveMelodies.stoppedServerReferencesCleared", 1);
    }

    /**
     * Same pattern on a static field named SERVER.
     */
    private static void disenchant(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("fabric.com.cursee.disenchanting_table.DisenchantingTableServerFabric");
        if (!auditedClass(type, "d019eb118eb029fe6de7f1b1bf24dfceedbe0029d79458bc0030542cf0270e25")) return;
        if (serverField(type, "SERVER", MinecraftServer.class).compareAndSet(ended, null)) add("disenchanting.stoppedServerReferencesCleared", 1);
    }

    /**
     * Removes cached fake players whose key world belongs to the ended server; the key's world
     * field must be exactly class_3218 and the cache must be a concurrent map.
     */
    private static void fakePlayers(MinecraftServer ended) throws Exception {
        Class<?> type = Class.forName("net.fabricmc.fabric.api.entity.FakePlayer");
        Class<?> keyType = Class.forName("net.fabricmc.fabric.api.entity.FakePlayer$FakePlayerKey");
        if (!auditedClass(type, "ebc9d83bb49341cc0bde2d6ad3452ab3596b452ec18a45e904062fa15b773fc2")
                || !auditedClass(keyType, "1613de039ae408a1a43fbb19444e731baed4d4192f2578adf2071cb6e1759466")) return;
        java.lang.reflect.Field cache = type.getDeclaredField("FAKE_PLAYER_MAP");
        java.lang.reflect.Field world = keyType.getDeclaredField("world");
        if (!java.lang.reflect.Modifier.isStatic(cache.getModifiers()) || world.getType() != class_3218.class) {
            throw new IllegalStateException("Audited fake-player cache shape changed");
        }
        cache.setAccessible(true); world.setAccessible(true);
        if (!(cache.get(null) instanceof ConcurrentMap<?, ?> map)) throw new IllegalStateException("Audited concurrent fake-player cache changed");
        for (Object key : map.keySet().toArray()) {
            // Keys of another type, or with a null world, are skipped; removal uses the value read
            // just before, so a concurrent replacement is kept.
            if (keyType.isInstance(key) && world.get(key) instanceof class_3218 owner && owner.method_8503() == ended) {
                Object previous = map.get(key);
                if (previous != null && map.remove(key, previous)) add("fabric.stoppedFakePlayerWorldEntriesRemoved", 1);
            }
        }
    }

    /**
     * Gated on a jar hash only; the target class itself is not hashed before its field is cleared.
     */
    private static void citadel(MinecraftServer ended) throws Exception {
        if (!audit("smooth_bridge-1.0.0+1.20.1-EXPERIMENTAL.jar", "b6d025080b5d732aefb7395d6f49e8f054a24e02fb5048a34c7858a35cbb4e83")) return;
        Class<?> type = Class.forName("com.github.alexthe666.citadel.ServerProxy");
        if (serverField(type, "minecraftServer", MinecraftServer.class).compareAndSet(ended, null)) add("citadel.stoppedServerReferencesCleared", 1);
    }

    private static void xaero(MinecraftServer ended) throws Exception {
        // Compare-and-set leaves a newer server's reference in place.
        Class<?> type = Class.forName("xaero.pac.common.event.CommonEvents");
        // Class hash must match before the static field is read.
        if (!auditedClass(type, "2d4ac8b1799d56d00b7792c8f11d219f6753a020e5b98fb583def57e17499fd8")) return;
        if (serverField(type, "lastServerStarted", MinecraftServer.class).compareAndSet(ended, null)) add("xaero.stoppedServerReferencesCleared", 1);
    }

    private static void clearPlayer(java.util.function.Predicate<net.minecraft.class_1657> owned) throws Exception {
        // The fields are injected into class_1799 by Sortilege. The jar hash and
        // both field shapes must match before a null store is allowed.
        if (!audit("Sortilege-1.20.1-9.0.jar", "846f63f1ffec981d4916c5f3f104ad2e177da7b9a22bee30b25bdafd2b966d10")) return;
        Field player = class_1799.class.getDeclaredField("sorti_player");
        Field stack = class_1799.class.getDeclaredField("sorti_stack");
        if (!java.lang.reflect.Modifier.isStatic(player.getModifiers())
                || !net.minecraft.class_1657.class.isAssignableFrom(player.getType())
                || !java.lang.reflect.Modifier.isStatic(stack.getModifiers()) || stack.getType() != class_1799.class) {
            throw new IllegalStateException("Injected Sortilege tooltip shape changed");
        }
        player.setAccessible(true); stack.setAccessible(true);
        // Returns without change when no player is stored or the predicate rejects it, so another
        // world's tooltip state stays.
        if (!(player.get(null) instanceof net.minecraft.class_1657 p) || !owned.test(p)) return;
        // Both fields are cleared together, so no stack is left paired with a cleared player.
        stack.set(null, null); player.set(null, null);
        add("sortilege.closedPlayerTooltipReferencesCleared", 1);
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so each cleanup can use reflection
     * directly and leave catching to guarded.
     */
    private interface Work { void run() throws Exception; }
}
