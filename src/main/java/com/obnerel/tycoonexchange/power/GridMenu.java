/*
 * A menu with no slots that ties an open grid screen to one block position. The server side is
 * given a real level access, so stillValid checks the player against a grid connection block at
 * that spot. The client side rebuilds the menu from the network buffer with the NULL access, where
 * Minecraft's check falls back to true.
 */
package com.obnerel.tycoonexchange.power;

import com.obnerel.tycoonexchange.registry.ModBlocks;
import com.obnerel.tycoonexchange.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Grid screen menu. It holds no slots; it only ties the open screen to its grid connection block.
 */
public class GridMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerLevelAccess access;

    /** Client side: reads the block position from the buffer. */
    public GridMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The opening side must write the block position first in the extra buffer, because it is
        // the only value read here.
        this(id, inv, buf.readBlockPos(), ContainerLevelAccess.NULL);
    }

    public GridMenu(int id, Inventory inv, BlockPos pos, ContainerLevelAccess access) {
        super(ModMenus.GRID.get(), id);
        this.pos = pos;
        this.access = access;
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean stillValid(Player player) {
        // The check fails once the block at the access position is no longer a grid connection or
        // the player is too far away.
        return stillValid(access, player, ModBlocks.GRID_CONNECTION.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to move, and EMPTY ends the shift-click loop at once.
        return ItemStack.EMPTY;
    }
}
