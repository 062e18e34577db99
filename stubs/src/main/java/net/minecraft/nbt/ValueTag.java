// Stand-in for Minecraft's plain NBT values (numbers, strings, the UUID int array): one immutable value.
package net.minecraft.nbt;

public record ValueTag(byte getId, Object value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }
}
