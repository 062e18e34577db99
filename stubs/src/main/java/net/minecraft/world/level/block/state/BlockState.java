// Stand-in for Minecraft's block state: the block placed at a position (the mod's blocks have no properties).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public record BlockState(Block getBlock) {

    public boolean is(Block block) {
        return getBlock == block;
    }
}
