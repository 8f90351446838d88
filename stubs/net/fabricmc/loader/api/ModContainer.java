// Plain stand-in for the Fabric loader's mod container, written for this mod's build; not the loader's code.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class ModContainer {
    private final Path root;
    private final Metadata metadata;

    ModContainer(Path root, String version) {
        this.root = root;
        this.metadata = new Metadata(new Version(version));
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /** The file at this path inside the mod's jar or folder, if it is there. */
    public Optional<Path> findPath(String path) {
        Path file = root.resolve(path);
        return Files.exists(file) ? Optional.of(file) : Optional.empty();
    }

    public record Metadata(Version getVersion) {}

    public record Version(String getFriendlyString) {}
}
