/*
 * Tests the report transfer format, in which encode splits a JSON text into parts headed
 * "index/count:" and Assembly.accept returns null for each part until the last one, which yields
 * the whole text. The malformed input test also shows that a rejected part makes the assembly
 * start over, so a later full sequence still succeeds.
 */
package org.dorvabex.smooth_fix.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class BenchmarkReportTransferTest {
    /**
     * The fixed seed 7 makes every call return the same 40,000 letters followed by one non-ASCII
     * character, so a freshly built copy can be compared with an assembled one.
     */
    private static String randomJson() {
        StringBuilder json = new StringBuilder("{\"samples\":\"");
        Random random = new Random(7);
        for (int i = 0; i < 40_000; i++) json.append((char) ('a' + random.nextInt(26)));
        return json.append("é\"}").toString();
    }

    /**
     * Builds a one-part frame, "0/1:" followed by the Base64 of the gzipped bytes, to feed content
     * the assembly must refuse.
     */
    private static String frame(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) { gzip.write(raw); }
        return "0/1:" + Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static String assemble(BenchmarkReportTransfer.Assembly assembly, int phase, List<String> parts) throws IOException {
        for (int i = 0; i < parts.size() - 1; i++) assertNull(assembly.accept(phase, parts.get(i)));
        return assembly.accept(phase, parts.get(parts.size() - 1));
    }

    @Test
    void reportOfSeveralPartsRoundTrips() throws Exception {
        String json = randomJson();
        List<String> parts = BenchmarkReportTransfer.encode(json);
        // The last of 3 parts is headed "2/3:", so indexes count from zero.
        assertEquals(3, parts.size());
        assertTrue(parts.get(2).startsWith("2/3:"));
        assertTrue(json.equals(assemble(new BenchmarkReportTransfer.Assembly(), 3, parts)));
    }

    @Test
    void assemblyRejectsMalformedOrderedOrOversizedInputAndStartsOver() throws Exception {
        List<String> parts = BenchmarkReportTransfer.encode(randomJson());
        BenchmarkReportTransfer.Assembly assembly = new BenchmarkReportTransfer.Assembly();
        // Each header is refused: a missing slash, an overlong index, an empty count, an empty
        // payload, an index equal to the count, a count of 129 and a payload of 16,001 characters.
        for (String bad : List.of("0-2:abc", "1234/2:abc", "0/:abc", "0/2:", "2/2:abc", "0/129:abc", "0/1:" + "A".repeat(16_001)))
            assertThrows(IOException.class, () -> assembly.accept(1, bad));
        // A second part arriving before the first is refused.
        assertThrows(IOException.class, () -> assembly.accept(1, parts.get(1)));
        assembly.accept(1, parts.get(0));
        // A part under a different phase is refused after the first part was taken, and the
        // assembly then starts over.
        assertThrows(IOException.class, () -> assembly.accept(2, parts.get(1)));
        // After that reset, the second part is out of order again.
        assertThrows(IOException.class, () -> assembly.accept(1, parts.get(1)));
        assertThrows(IOException.class, () -> assembly.accept(1, "0/1:***"));
        assertThrows(IOException.class, () -> assembly.accept(1, frame(new byte[] {(byte) 0xC3, (byte) 0x28})));
        // A frame whose raw content is one byte over MAX_RAW_BYTES is refused on assembly, and
        // encode refuses text of that size.
        assertThrows(IOException.class, () -> assembly.accept(1, frame(new byte[BenchmarkReportTransfer.MAX_RAW_BYTES + 1])));
        assertThrows(IOException.class, () -> BenchmarkReportTransfer.encode("x".repeat(BenchmarkReportTransfer.MAX_RAW_BYTES + 1)));
        // Every rejection above leaves the assembly able to take a full, ordered sequence.
        assertTrue(randomJson().equals(assemble(assembly, 1, parts)));
    }
}
