/*
 * Registers a tier integer data component for items under the tycoonexchange namespace through a
 * deferred register; register must attach it to the mod event bus during setup.
 */
package com.obnerel.tycoonexchange.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModComponents {

    /**
     * The data-component form of the deferred register offers registerComponentType, which takes a
     * builder callback for the codecs instead of a plain supplier.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "tycoonexchange");

    /** Quality tier (0 to 3), saved with the item and synced to clients. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> TIER =
            COMPONENTS.registerComponentType("tier", builder -> builder
                    .persistent(Codec.intRange(0, 3))
                    .networkSynchronized(ByteBufCodecs.VAR_INT));

    private ModComponents() {
    }

    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
