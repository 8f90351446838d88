/*
 * Stands in for Files.newInputStream by reading the whole file, closing the file stream and
 * returning an in-memory stream over the bytes. Shared atomic counters record opens, completed
 * closes and total bytes, and snapshot reports them.
 */
package org.dorvabex.smooth_fix.bootstrap.agent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/** Closes the opener's temporary stream and returns independent bytes to ASM. */
public final class ConsumedClassStream {
    private static final AtomicLong opened = new AtomicLong();
    private static final AtomicLong closed = new AtomicLong();
    private static final AtomicLong bytes = new AtomicLong();

    private ConsumedClassStream() {}

    public static InputStream open(Path path, OpenOption... options) throws IOException {
        opened.incrementAndGet();
        byte[] result;
        // Try-with-resources closes the file even if reading throws, but then the closed counter
        // is skipped, so opened minus closed counts failed reads.
        try (InputStream input = Files.newInputStream(path, options)) {
            result = input.readAllBytes();
        }
        closed.incrementAndGet();
        bytes.addAndGet(result.length);
        return new ByteArrayInputStream(result);
    }

    public static long[] snapshot() {
        // Each counter is read separately, so the three values are not one consistent instant
        // under concurrent opens.
        return new long[] {opened.get(), closed.get(), bytes.get()};
    }
}
