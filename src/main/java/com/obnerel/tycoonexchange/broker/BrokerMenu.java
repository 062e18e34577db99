/*
 * Menu for the Broker Terminal block, with no item slots. The server builds it with a real level
 * access; the client builds it from the network buffer, which is never read.
 */
package com.obnerel.tycoonexchange.broker;

import com.obnerel.tycoonexchange.registry.ModBlocks;
import com.obnerel.tycoonexchange.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public class BrokerMenu extends AbstractContainerMenu {

    private final ContainerLevelAccess access;

    public BrokerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client has no block position here, so it uses the null access.
        this(id, inv, ContainerLevelAccess.NULL);
    }

    public BrokerMenu(int id, Inventory inv, ContainerLevelAccess access) {
        super(ModMenus.BROKER.get(), id);
        this.access = access;
    }

    @Override
    public boolean stillValid(Player player) {
        // Validity is checked against the access position, which must still hold a Broker Terminal
        // with the player in reach.
        return stillValid(access, player, ModBlocks.BROKER_TERMINAL.get());
    }

    /** The Broker has no item slots, so there is nothing to shift-move. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
