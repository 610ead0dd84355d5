// Stand-in for Minecraft's Registry (not the real game): values by identifier and back.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class Registry<T> {

    private final Map<Identifier, T> byKey = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();

    public <V extends T> V register(Identifier key, V value) {
        byKey.put(key, value);
        keys.put(value, key);
        return value;
    }

    public Set<Identifier> keySet() {
        return byKey.keySet();
    }

    /** The value registered under {@code key}, or null. */
    public T getValue(Identifier key) {
        return byKey.get(key);
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }
}
