// Stand-in for Minecraft's game test helper: a test's own area of the overworld and its outcome.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Only shifted by the origin; the game also turns positions by the test's rotation.
     */
    public void setBlock(BlockPos relative, Block block) {
        level.setBlock(origin.offset(relative), block);
    }

    public BlockEntity getBlockEntity(BlockPos relative) {
        return level.getBlockEntity(origin.offset(relative));
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean succeeded() {
        return succeeded;
    }
}
