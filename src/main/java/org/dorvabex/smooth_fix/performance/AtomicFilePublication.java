/*
 * Forces a finished temporary file's bytes to disk, then renames it over the target, so a reader
 * sees either the old file or the whole new one. Where the file system refuses an atomic move, a
 * plain replacing move is used instead.
 */
package org.dorvabex.smooth_fix.performance;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Publishes a finished temporary file over its target, so readers never see half a report. */
final class AtomicFilePublication {
    private AtomicFilePublication() {}

    static void publish(Path temporary, Path target) throws IOException {
        try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
            // Forcing before the move keeps the rename from publishing data still only in memory.
            channel.force(true);
        }
        try {
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
