// Stand-in for Minecraft's container menu: its type and id, and the check that keeps it open.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Valid while the block at the access position is still {@code block}; without a position always. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        // No distance check here; Minecraft also needs the player within eight blocks.
        return access.evaluate((level, pos) -> level.isBlock(pos, block), true);
    }
}
