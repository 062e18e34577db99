// Stand-in for Minecraft's data component map: component values by type.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public Map<DataComponentType<?>, Object> values() {
        return values;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            // A null value is stored here; Minecraft's builder drops the entry instead.
            values.put(type, value);
            return this;
        }

        public DataComponentMap build() {
            return new DataComponentMap(values);
        }
    }
}
