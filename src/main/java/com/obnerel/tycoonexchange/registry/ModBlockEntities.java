/*
 * Defers registration of the grid connection block entity type under the tycoonexchange namespace;
 * register must be called with the mod event bus during setup, or the entry is never added.
 */
package com.obnerel.tycoonexchange.registry;

import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tycoonexchange");

    /**
     * The type is built inside the supplier so that ModBlocks.GRID_CONNECTION is read only after
     * blocks are registered; build(null) supplies no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GridConnectionBlockEntity>> GRID_CONNECTION =
            BLOCK_ENTITIES.register("grid_connection", () ->
                    BlockEntityType.Builder.of(GridConnectionBlockEntity::new, ModBlocks.GRID_CONNECTION.get()).build(null));

    private ModBlockEntities() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCK_ENTITIES.register(modEventBus);
    }
}
