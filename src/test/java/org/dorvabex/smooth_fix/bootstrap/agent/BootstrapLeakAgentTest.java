/*
 * Checks two parts of the bootstrap agent: patch must throw IllegalArgumentException for bytes it
 * does not recognise, and ConsumedClassStream.open must hand back a file's bytes while updating
 * three global counters. The counters only ever grow and are shared by the whole JVM, so the test
 * compares a snapshot taken before with one taken after rather than absolute values.
 */
package org.dorvabex.smooth_fix.bootstrap.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootstrapLeakAgentTest {
    @Test
    void patchRefusesUnauditedBytes() {
        // Two bytes are far too short to match the expected class, so patch refuses them instead
        // of returning anything.
        assertThrows(IllegalArgumentException.class, () -> BootstrapLeakAgent.patch(new byte[] {(byte) 0xCA, (byte) 0xFE}));
    }

    @Test
    void consumedStreamReturnsTheBytesWithTheHandleClosedAndCounts(@TempDir Path dir) throws Exception {
        Path file = Files.write(dir.resolve("A.class"), new byte[] {1, 2, 3});
        long[] before = ConsumedClassStream.snapshot();
        try (InputStream input = ConsumedClassStream.open(file)) {
            // The counters are read while the stream is still open and nothing has been read yet:
            // slots 0 and 1 each rose by one and slot 2 by the file length, 3, so the counting
            // happens inside open itself.
            assertArrayEquals(new long[] {before[0] + 1, before[1] + 1, before[2] + 3}, ConsumedClassStream.snapshot());
            assertArrayEquals(new byte[] {1, 2, 3}, input.readAllBytes());
        }
        // A missing file throws IOException.
        assertThrows(java.io.IOException.class, () -> ConsumedClassStream.open(dir.resolve("missing")));
        long[] after = ConsumedClassStream.snapshot();
        // After the failure slot 0 is at before+2 but slot 1 stays at before+1, so slot 0 counts
        // every attempt and slot 1 only successful opens; slot 2 is not checked here.
        assertArrayEquals(new long[] {before[0] + 2, before[1] + 1}, new long[] {after[0], after[1]});
    }
}
