/*
 * Tests capturing an inventory into a per-slot list, decoding a written stack, and the capture and
 * decode round trip for status effects with their hidden chains. Static registrations of two items
 * and two effects give every test the same registered ids, and the refusal tests pin the limits
 * the projection and recovery code must enforce.
 */
package org.dorvabex.smooth_fix.benchmark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.class_1277;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_7923;

import org.junit.jupiter.api.Test;

class ItemAndEffectJournalTest {
    /**
     * Static initializers run once on class load, before any test method, so every test sees these
     * registrations.
     */
    private static final class_1792 APPLE = class_7923.field_41178.register("minecraft:apple", new class_1792());
    private static final class_1792 SWORD = class_7923.field_41178.register("minecraft:iron_sword", new class_1792());
    private static final class_1291 SPEED = class_7923.field_41174.register("minecraft:speed", new class_1291());
    private static final class_1291 HASTE = class_7923.field_41174.register("minecraft:haste", new class_1291());

    @Test
    void networkInventoryCaptureGivesIdCountTagAndSlotPerSlot() {
        class_2487 damage = new class_2487();
        damage.method_10569("Damage", 12);
        class_1277 inventory = new class_1277(3);
        // Slot 1 stays empty, so the capture must still give one entry per slot.
        inventory.setStack(0, new class_1799(APPLE, 5, null));
        inventory.setStack(2, new class_1799(SWORD, 1, damage));
        class_2499 captured = NetworkInventoryProjection.capture(inventory);
        assertEquals(3, captured.size());
        class_2487 apple = captured.get(0);
        assertEquals("minecraft:apple", apple.getString("id"));
        assertEquals(5, apple.get("Count"));
        assertEquals(null, apple.get("tag"));
        // The empty slot is captured as present 0 with Slot 1 rather than being skipped.
        assertEquals((byte) 0, captured.get(1).get("present"));
        assertEquals(1, captured.get(1).get("Slot"));
        assertEquals(damage, captured.get(2).get("tag"));
        assertEquals(2, captured.get(2).get("Slot"));
    }

    @Test
    void unknownRawItemIdOrTrailingBytesAreRefused() {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        // A present flag followed by raw id 100, which nothing registered, must be refused.
        buffer.writeBoolean(true).writeByte(100);
        assertThrows(IllegalStateException.class, () -> NetworkInventoryProjection.decodeWrittenStack(buffer));
        buffer.clear();
        // A valid stack followed by one extra byte must also be refused.
        buffer.method_10793(new class_1799(APPLE, 1, null)).writeByte(7);
        assertThrows(IllegalStateException.class, () -> NetworkInventoryProjection.decodeWrittenStack(buffer));
        buffer.release();
    }

    @Test
    void statusEffectsRoundTripWithHiddenChainsSortedById() throws Exception {
        class_1293 speed = new class_1293(SPEED, 200, 1, new class_1293(SPEED, 600, 0, null));
        class_1293 haste = new class_1293(HASTE, 100, 2, null);
        // Decoding puts haste before speed, and speed keeps its hidden 600-tick effect.
        List<class_1293> decoded = StatusEffectRecovery.decode(StatusEffectRecovery.capture(List.of(speed, haste)));
        assertEquals(2, decoded.size());
        assertSame(HASTE, decoded.get(0).method_5579());
        assertEquals(2, decoded.get(0).amplifier());
        assertEquals(200, decoded.get(1).duration());
        assertEquals(600, decoded.get(1).hidden().duration());
    }

    @Test
    void unsafeEffectChainsAndUnknownEffectsAreRefused() throws Exception {
        class_1293 cyclic = new class_1293(SPEED, 1, 0, null);
        Field hidden = class_1293.class.getDeclaredField("hiddenEffect");
        hidden.setAccessible(true);
        // Reflection points the effect's hidden field at itself, forming a cycle.
        hidden.set(cyclic, cyclic);
        class_1293 chain = null;
        // Builds a chain of 65 effects; capturing it is refused, while its hidden part of 64
        // effects is accepted.
        for (int i = 0; i < 65; i++) chain = new class_1293(SPEED, i, 0, chain);
        class_1293 deepest = chain;
        assertThrows(IOException.class, () -> StatusEffectRecovery.capture(List.of(cyclic)));
        assertThrows(IOException.class, () -> StatusEffectRecovery.capture(List.of(deepest)));
        StatusEffectRecovery.capture(List.of(deepest.hidden()));
        // An anonymous subclass of the effect type must be refused.
        assertThrows(IOException.class, () -> StatusEffectRecovery.capture(List.of(new class_1293(SPEED, 1, 0, null) {})));
        class_2487 unknown = new class_1293(SPEED, 1, 0, null).method_5582(new class_2487());
        // The effect id in the written compound is replaced with 99, which no effect has, so
        // decode must refuse the journal.
        unknown.method_10569("Id", 99);
        class_2499 journal = new class_2499();
        journal.add(unknown);
        assertThrows(IOException.class, () -> StatusEffectRecovery.decode(journal));
    }
}
