// Stand-in for Minecraft's player inventory: a list of stacks.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        this.player = player;
    }

    public boolean add(ItemStack stack) {
        // Always appends; Minecraft's add stacks into slots and can fail when full.
        return items.add(stack);
    }
}
