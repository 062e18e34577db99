// Stand-in for Minecraft's vanilla blocks: only air, what an empty position holds.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block(Block.Properties.of());

    private Blocks() {}
}
