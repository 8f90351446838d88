// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

/** A stack of an item: a count and an optional compound tag. The empty stack has no item. */
public class class_1799 {
    public static final class_1799 EMPTY = new class_1799(null, 0, null);
    private final class_1792 item;
    private final int count;
    private final class_2487 tag;

    public class_1799(class_1792 item, int count, class_2487 tag) {
        this.item = item;
        this.count = count;
        this.tag = tag;
    }

    public boolean isEmpty() { return item == null || count <= 0; }

    public class_1792 item() { return item; }

    public int count() { return count; }

    public class_2487 tag() { return tag; }
}
