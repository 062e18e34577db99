// Stand-in for Minecraft's inventory menu: the menu a player has when no container is open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Moves nothing here and gives an empty stack, unlike Minecraft, which moves the clicked
        // stack on a shift-click.
        return ItemStack.EMPTY;
    }
}
