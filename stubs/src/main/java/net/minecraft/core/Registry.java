// Stand-in for Minecraft's registry: entries by id, filled by the registry events in their order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<Object, ResourceLocation> keys = new java.util.IdentityHashMap<>();

    public void register(ResourceLocation id, T value) {
        // A repeated id replaces the entry here; Minecraft rejects it.
        byId.put(id, value);
        keys.put(value, id);
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public ResourceLocation getKey(Object value) {
        return keys.get(value);
    }

    public Map<ResourceLocation, T> entries() {
        return byId;
    }
}
