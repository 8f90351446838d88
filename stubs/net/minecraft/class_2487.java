// Plain stand-in for Minecraft 1.20.1 (intermediary names), written for this mod's build; not the game's code.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A compound tag: named values (numbers, strings, compounds, lists), equal by content. */
public class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10569(String key, int value) { values.put(key, value); }

    /** Stored as a byte, 1 or 0. */
    public void method_10556(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    public void method_10582(String key, String value) { values.put(key, value); }

    public void method_10566(String key, Object tag) { values.put(key, tag); }

    public Object get(String key) { return values.get(key); }

    public String getString(String key) { return (String) values.get(key); }

    public Map<String, Object> values() { return values; }

    @Override
    public boolean equals(Object other) { return other instanceof class_2487 tag && values.equals(tag.values); }

    @Override
    public int hashCode() { return Objects.hash(values); }

    @Override
    public String toString() { return values.toString(); }
}
