// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A packet buffer over a Netty buffer. Tags are written as a type byte (0 for none) and their
 * content: 1 byte, 3 int, 8 string, 9 list, 10 compound.
 */
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    /**
     * Unlike the game's buffer, which forwards every call to its parent, this duplicate shares the
     * parent's bytes but keeps its own reader and writer indices.
     */
    public class_2540(ByteBuf buffer) { super(buffer); }

    /** Writes a stack: present flag, then VarInt raw item id, count byte and compound or none. */
    public class_2540 method_10793(class_1799 stack) {
        writeBoolean(!stack.isEmpty());
        if (stack.isEmpty()) return this;
        writeVarInt(class_7923.field_41178.rawId(stack.item()));
        writeByte(stack.count());
        writeTag(stack.tag());
        return this;
    }

    public class_1799 method_10819() {
        if (!readBoolean()) return class_1799.EMPTY;
        class_1792 item = class_7923.field_41178.method_10200(method_10816());
        int count = readByte();
        return new class_1799(item, count, method_10798());
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too long");
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** Reads a compound, or null for none. */
    public class_2487 method_10798() {
        Object tag = readTag(readByte());
        if (tag != null && !(tag instanceof class_2487)) throw new IllegalStateException("Not a compound tag");
        return (class_2487) tag;
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    /**
     * Unlike game NBT, strings take an int length and plain UTF-8, and lists and compounds start
     * with an entry count and type each entry, with no shared element type or end tag.
     */
    private void writeTag(Object tag) {
        if (tag == null) {
            writeByte(0);
        } else if (tag instanceof Byte b) {
            writeByte(1).writeByte(b);
        } else if (tag instanceof Integer i) {
            writeByte(3).writeInt(i);
        } else if (tag instanceof String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeByte(8).writeInt(bytes.length).writeBytes(bytes);
        } else if (tag instanceof class_2499 list) {
            writeByte(9).writeInt(list.size());
            for (class_2487 item : list) writeTag(item);
        } else if (tag instanceof class_2487 compound) {
            writeByte(10).writeInt(compound.values().size());
            for (Map.Entry<String, Object> e : compound.values().entrySet()) {
                writeTag(e.getKey());
                writeTag(e.getValue());
            }
        } else {
            throw new IllegalArgumentException("Unsupported tag " + tag.getClass().getName());
        }
    }

    private Object readTag(byte type) {
        switch (type) {
            case 0: return null;
            case 1: return readByte();
            case 3: return readInt();
            case 8: return readCharSequence(readInt(), StandardCharsets.UTF_8).toString();
            case 9: {
                class_2499 list = new class_2499();
                for (int n = readInt(); n > 0; n--) list.add((class_2487) readTag(readByte()));
                return list;
            }
            case 10: {
                class_2487 compound = new class_2487();
                for (int n = readInt(); n > 0; n--) compound.method_10566((String) readTag(readByte()), readTag(readByte()));
                return compound;
            }
            default: throw new IllegalStateException("Unknown tag type " + type);
        }
    }
}
