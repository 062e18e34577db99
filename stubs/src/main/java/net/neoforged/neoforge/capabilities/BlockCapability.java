// Stand-in for NeoForge's block capability: the providers registered for block entity types.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * A later registration for a block entity type replaces its provider here, whereas NeoForge keeps
 * every provider and tries them in order.
 */
public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();

    @SuppressWarnings("unchecked")
    <B extends BlockEntity> void register(BlockEntityType<B> type, ICapabilityProvider<? super B, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    public T get(BlockEntity be, C context) {
        ICapabilityProvider<BlockEntity, C, T> p = providers.get(be.getType());
        return p == null ? null : p.getCapability(be, context);
    }
}
