// Stand-in for Minecraft's block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {

    public BlockPos relative(Direction dir) {
        return new BlockPos(getX + dir.dx, getY + dir.dy, getZ + dir.dz);
    }

    public BlockPos offset(BlockPos other) {
        return new BlockPos(getX + other.getX, getY + other.getY, getZ + other.getZ);
    }

    @Override
    public String toString() {
        // Prints "x y z"; the game's position names each field.
        return getX + " " + getY + " " + getZ;
    }
}
