// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Values by raw id (their order of registration) and their "namespace:path" ids. */
public final class Registry<T> {
    private final List<T> values = new ArrayList<>();
    private final Map<T, String> ids = new IdentityHashMap<>();

    public synchronized <V extends T> V register(String id, V value) {
        values.add(value);
        ids.put(value, id);
        return value;
    }

    public synchronized int rawId(T value) { return values.indexOf(value); }

    public synchronized T byId(String id) {
        for (T value : values) if (id.equals(ids.get(value))) return value;
        return null;
    }

    public synchronized int method_10204() { return values.size(); }

    public synchronized String method_10221(T value) { return ids.get(value); }

    public synchronized T method_10200(int rawId) { return rawId >= 0 && rawId < values.size() ? values.get(rawId) : null; }
}
