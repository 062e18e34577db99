// Stand-in for Minecraft's level: blocks and block entities by position, the clocks and capabilities.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level {
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected long dayTime;
    protected long gameTime;

    public abstract boolean isClientSide();

    public abstract MinecraftServer getServer();

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /**
     * Nothing here moves the game time on, while Minecraft's level counts it up each tick.
     */
    public long getGameTime() {
        return gameTime;
    }

    /** Air where nothing was placed. */
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** Places a state: the old block is told of its removal, a new entity block gets its entity. */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockState old = blocks.get(pos);
        // Called even when the new state equals the old, while Minecraft does nothing for an
        // unchanged state.
        if (old != null) old.getBlock().removed(old, this, pos, state);
        if (old != null && !old.is(state.getBlock())) blockEntities.remove(pos);
        if (state.is(Blocks.AIR)) {
            blocks.remove(pos);
            return true;
        }
        blocks.put(pos, state);
        if (state.getBlock() instanceof EntityBlock eb && !blockEntities.containsKey(pos)) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        }
        return true;
    }

    public void setBlockEntity(BlockEntity be) {
        be.setLevel(this);
        blockEntities.put(be.getBlockPos(), be);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean isBlock(BlockPos pos, Block block) {
        return getBlockState(pos).is(block);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity be = blockEntities.get(pos);
        return be == null ? null : capability.get(be, context);
    }

}
