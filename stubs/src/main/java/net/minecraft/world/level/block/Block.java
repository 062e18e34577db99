// Stand-in for Minecraft's block: its name and the hooks the game calls on use, placement and removal.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    /**
     * The properties are ignored in this stub.
     */
    public Block(Properties properties) {
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public String getDescriptionId() {
        ResourceLocation id = Registries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath();
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    /** A right click with an empty hand or an item that does nothing on the block. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public InteractionResult use(BlockState state, Level level, BlockPos pos, Player player) {
        return useWithoutItem(state, level, pos, player, new BlockHitResult(pos));
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** Called when the block at pos is replaced by {@code newState}. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
    }

    public void removed(BlockState state, Level level, BlockPos pos, BlockState newState) {
        // Always passes false for movedByPiston; this stub has no pistons.
        onRemove(state, level, pos, newState, false);
    }

    public static class Properties {
        public static Properties of() {
            return new Properties();
        }
    }
}
