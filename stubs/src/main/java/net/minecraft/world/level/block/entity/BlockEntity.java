// Stand-in for Minecraft's block entity: position, level, saving and loading, and its item components.
package net.minecraft.world.level.block.entity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private final BlockState blockState;
    protected Level level;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The level saves every block entity, so nothing needs marking. */
    public void setChanged() {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /** Also writes the type id and the position. */
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", Registries.BLOCK_ENTITY_TYPE.getKey(type).toString());
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        // Only loadAdditional runs, while Minecraft also reads and applies the components stored
        // in the tag.
        loadAdditional(tag, registries);
    }

    /** A new block entity of the tag's type, loaded from it; null for an unknown type. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag,
                                         HolderLookup.Provider registries) {
        BlockEntityType<?> type = Registries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        // A failing load throws here, while Minecraft logs the error and returns null.
        be.loadWithComponents(tag, registries);
        return be;
    }

    /** The item components this block entity hands to its dropped item. */
    public final DataComponentMap collectComponents() {
        // Starts empty, while Minecraft also adds the components the block entity kept from its
        // item.
        DataComponentMap.Builder builder = DataComponentMap.builder();
        collectImplicitComponents(builder);
        return builder.build();
    }

    /** Placing a stack hands its components to the new block entity. */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        Map<DataComponentType<?>, Object> components = stack.getComponents();
        // Sees only components set on the stack, not the item's defaults as in Minecraft.
        applyImplicitComponents(new DataComponentInput() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(DataComponentType<T> type) {
                return (T) components.get(type);
            }
        });
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    public void removeComponentsFromTag(CompoundTag tag) {
    }

    protected interface DataComponentInput {
        <T> T get(DataComponentType<T> type);
    }
}
