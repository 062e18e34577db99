// Stand-in for Minecraft's NBT tag: a saved value with a type id.
package net.minecraft.nbt;

public interface Tag {
    /**
     * Byte (1) has no constant here, unlike Minecraft's tag.
     */
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();
}
