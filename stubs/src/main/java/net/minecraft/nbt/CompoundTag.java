// Stand-in for Minecraft's NBT compound: named tags; absent keys read as 0, "" or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, unlike the game's hash map.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    /**
     * A null tag is stored here, where the game throws; the replaced tag is not returned.
     */
    public void put(String key, Tag tag) {
        tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Type 99 matches any number, as in the game. */
    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.getId() == type || type == 99 && t instanceof ValueTag v && v.value() instanceof Number;
    }

    private Object value(String key) {
        return tags.get(key) instanceof ValueTag v ? v.value() : null;
    }

    private Number number(String key) {
        return value(key) instanceof Number n ? n : 0;
    }

    public void putString(String key, String value) {
        put(key, new ValueTag(TAG_STRING, value));
    }

    public void putInt(String key, int value) {
        put(key, new ValueTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        put(key, new ValueTag(TAG_LONG, value));
    }

    public void putDouble(String key, double value) {
        put(key, new ValueTag(TAG_DOUBLE, value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ValueTag((byte) 1, (byte) (value ? 1 : 0)));
    }

    public void putUUID(String key, UUID value) {
        // Tagged as an int array as in the game, but holds the UUID's text rather than four ints.
        put(key, new ValueTag(TAG_INT_ARRAY, value.toString()));
    }

    public String getString(String key) {
        return value(key) instanceof String s ? s : "";
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return number(key).intValue() != 0;
    }

    public boolean hasUUID(String key) {
        return contains(key, TAG_INT_ARRAY);
    }

    public UUID getUUID(String key) {
        return UUID.fromString((String) value(key));
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).getId() == type) ? l : new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Java's map text, not the game's SNBT.
        return tags.toString();
    }
}
