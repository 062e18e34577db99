/*
 * A plain block with no block entity. Using it with an empty hand opens a BrokerMenu bound to the
 * level and position that were clicked.
 */
package com.obnerel.tycoonexchange.broker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The broker terminal: using it opens the Broker for this position, titled with the block's name. */
public class BrokerTerminalBlock extends Block {

    public BrokerTerminalBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // Only the server opens the menu. The client skips it but still returns SUCCESS, so both
        // sides treat the use as handled.
        if (!level.isClientSide()) {
            // ContainerLevelAccess.create hands the menu this level and position, so the menu
            // knows which terminal it belongs to.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new BrokerMenu(id, inv, ContainerLevelAccess.create(level, pos)), getName()));
        }
        return InteractionResult.SUCCESS;
    }
}
