// Plain stand-in for the Fabric loader, written for this mod's build; not the loader's code.
// Installed mods are read on each call from <game dir>/mods: each jar or folder holding a
// fabric.mod.json with "id" and "version". The game dir is the working directory unless the
// system property fabric.gameDir names another.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final Map<String, FileSystem> OPEN = new ConcurrentHashMap<>();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", System.getProperty("user.dir"))).toAbsolutePath();
    }

    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        Path mods = getGameDir().resolve("mods");
        if (!Files.isDirectory(mods)) return Optional.empty();
        try (Stream<Path> entries = Files.list(mods)) {
            for (Path entry : entries.sorted().toList()) {
                Path root = Files.isDirectory(entry) ? entry : entry.toString().endsWith(".jar") ? open(entry) : null;
                if (root == null || !Files.isRegularFile(root.resolve("fabric.mod.json"))) continue;
                JsonObject json = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
                if (id.equals(json.get("id").getAsString())) return Optional.of(new ModContainer(root, json.get("version").getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Cannot read mods folder " + mods, e);
        }
        return Optional.empty();
    }

    /** Jars stay open while unchanged, so paths found inside them remain readable. */
    private static Path open(Path jar) throws IOException {
        String key = jar + "@" + Files.getLastModifiedTime(jar) + "@" + Files.size(jar);
        FileSystem zip = OPEN.get(key);
        if (zip == null) OPEN.put(key, zip = FileSystems.newFileSystem(jar));
        return zip.getPath("/");
    }
}
