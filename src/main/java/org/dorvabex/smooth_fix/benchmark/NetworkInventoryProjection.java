/*
 * Builds a list of per-slot compounds from what each inventory stack becomes after passing through
 * a packet buffer, each compound tagged with its slot index. capture encodes and decodes every
 * stack, encodes the decoded result again and checks that a second round trip projects
 * identically. decodeWrittenStack parses the written bytes field by field. Leftover bytes, unknown
 * IDs or an unstable projection abort with IllegalStateException, and the single reused buffer is
 * released in every case.
 */
package org.dorvabex.smooth_fix.benchmark;

/** Capture of exactly the item-wire facts an accepted vanilla inventory packet can preserve. */
public final class NetworkInventoryProjection {
    private NetworkInventoryProjection() {}

    /** The vanilla online equivalence receiver: per-slot item-wire semantics, not host storage. */
    public static net.minecraft.class_2499 capture(net.minecraft.class_1263 inventory) {
        net.minecraft.class_2499 result = new net.minecraft.class_2499();
        // Prove the supplied native decoder on every retained stack, not only final projection.
        net.minecraft.class_2540 buffer = new net.minecraft.class_2540(
                io.netty.buffer.Unpooled.buffer());
        try {
            for (int slot = 0; slot < inventory.method_5439(); slot++) {
                net.minecraft.class_1799 host = inventory.method_5438(slot);
                // Clearing before each write makes every encode start at index zero, so the
                // readability checks only see bytes from the current stack.
                buffer.clear();
                buffer.method_10793(host);
                net.minecraft.class_1799 received = buffer.method_10819();
                if (buffer.isReadable()) throw new IllegalStateException("Native item decoder left unread payload");
                buffer.clear();
                buffer.method_10793(received);
                // The projection is taken from the decoded stack rather than the host stack, so
                // the capture reflects what the receiving side ends up holding.
                net.minecraft.class_2487 projected = decodeWrittenStack(buffer);
                buffer.clear();
                // The decoded stack goes through a second round trip, and its projection must
                // equal the first one, or the capture is refused.
                buffer.method_10793(received);
                net.minecraft.class_1799 receivedAgain = buffer.method_10819();
                if (buffer.isReadable()) throw new IllegalStateException("Repeated native decoder left unread payload");
                buffer.clear();
                buffer.method_10793(receivedAgain);
                if (!projected.equals(decodeWrittenStack(buffer))) {
                    throw new IllegalStateException("Native item receiver projection is not stable");
                }
                projected.method_10569("Slot", slot);
                result.add(projected);
            }
            return result;
        } finally {
            // Releasing in finally frees the buffer even when a check throws partway through the
            // slots.
            buffer.release();
        }
    }

    static net.minecraft.class_2487 decodeWrittenStack(net.minecraft.class_2540 buffer) {
        net.minecraft.class_2487 result = new net.minecraft.class_2487();
        // Fields are read in the order they were written: presence flag, then raw ID, count byte
        // and optional compound, all only when present.
        boolean present = buffer.readBoolean();
        result.method_10556("present", present);
        if (present) {
            int rawId = buffer.method_10816();
            // Raw IDs must fall in [0, registry size); with a size of 1000, for example, 0 through
            // 999 pass and 1000 throws.
            if (rawId < 0 || rawId >= net.minecraft.class_7923.field_41178.method_10204()) {
                throw new IllegalStateException("Unrecognized network item ID");
            }
            result.method_10582("id", net.minecraft.class_7923.field_41178
                    .method_10221(net.minecraft.class_7923.field_41178.method_10200(rawId)).toString());
            result.method_10569("Count", buffer.readByte());
            net.minecraft.class_2487 tag = buffer.method_10798();
            if (tag != null) result.method_10566("tag", tag);
        }
        // Any bytes left after the known fields mean more was written than this parser
        // understands, so the comparison is refused rather than silently truncated.
        if (buffer.isReadable()) throw new IllegalStateException(
                "Unsupported modified item-wire envelope; refusing incomplete peer comparison");
        return result;
    }
}
