package com.obnerel.tycoonexchange.power;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonexchange.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The grid connection block. Its block entity ticks on the server; the placing player owns it, and
 * removing the block refunds what its energy buffer cost.
 */
public class GridConnectionBlock extends Block implements EntityBlock {

    public GridConnectionBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GridConnectionBlockEntity(pos, state);
    }

    /**
     * The unchecked cast holds because a ticker is returned only when type is GRID_CONNECTION,
     * whose entities are GridConnectionBlockEntity. For the client or any other type it is null.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the server ticks: selling, buying and the status push all run there.
        return level.isClientSide() || type != ModBlockEntities.GRID_CONNECTION.get() ? null
                : (BlockEntityTicker<T>) (BlockEntityTicker<GridConnectionBlockEntity>) GridConnectionBlockEntity::serverTick;
    }

    /** Opens the Grid screen; the position goes into the extra data that GridMenu's client constructor reads. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!level.isClientSide()) {
            // The server menu takes pos directly. The same pos is written to the buffer for the
            // client's copy, so both sides name the same block.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new GridMenu(id, inv, pos, ContainerLevelAccess.create(level, pos)), getName()),
                    buf -> buf.writeBlockPos(pos));
        }
        // SUCCESS on both sides, so the client does not pass the click on while the server opens
        // the menu.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // An owner is set only on the server and only for a player placer with a block entity at
        // pos. Any other placement leaves the connection without an owner.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GridConnectionBlockEntity be) {
            // Account, name and UUID are recorded together, so all three describe the same player.
            be.setOwner(MoneyAPI.accountOf(player), player.getGameProfile().getName(), player.getUUID());
        }
    }

    /** Replaced by another block (not a state change of this one): the buffer's cost goes back to the owner. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change within the same block keeps the block entity and must not refund. Any
        // real replacement, breaking to air included, refunds once.
        if (!state.is(newState.getBlock())) {
            // This runs before super.onRemove, which removes the block entity; after that
            // getBlockEntity would find nothing to refund.
            if (level.getBlockEntity(pos) instanceof GridConnectionBlockEntity be) {
                be.refundBuffer();
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
