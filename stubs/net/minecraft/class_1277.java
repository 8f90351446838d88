// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.Arrays;

/** An inventory of a fixed number of slots. */
public class class_1277 implements class_1263 {
    private final class_1799[] stacks;

    public class_1277(int size) {
        stacks = new class_1799[size];
        Arrays.fill(stacks, class_1799.EMPTY);
    }

    public void setStack(int slot, class_1799 stack) { stacks[slot] = stack; }

    @Override
    public int method_5439() { return stacks.length; }

    @Override
    public class_1799 method_5438(int slot) { return stacks[slot]; }

    /** Reads saved stacks ("id", "Count", optional "tag") into the slots in list order. */
    public void method_7659(class_2499 list) {
        for (int i = 0; i < list.size() && i < stacks.length; i++) {
            class_2487 saved = list.method_10602(i);
            class_1792 item = class_7923.field_41178.byId(saved.getString("id"));
            stacks[i] = item == null ? class_1799.EMPTY
                    : new class_1799(item, ((Number) saved.get("Count")).intValue(), (class_2487) saved.get("tag"));
        }
    }
}
