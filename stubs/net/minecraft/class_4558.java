// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A criterion keeping the conditions each advancement tracker listens for. */
public class class_4558<T> implements class_179<T> {
    private final Map<class_2985, Set<String>> listeners = new HashMap<>();

    public void listen(class_2985 tracker, String condition) {
        listeners.computeIfAbsent(tracker, key -> new HashSet<>()).add(condition);
    }

    public void forget(class_2985 tracker) { listeners.remove(tracker); }

    public boolean listening(class_2985 tracker) { return listeners.containsKey(tracker); }
}
