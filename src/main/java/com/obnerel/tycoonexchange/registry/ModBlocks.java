package com.obnerel.tycoonexchange.registry;

import com.obnerel.tycoonexchange.broker.BrokerTerminalBlock;
import com.obnerel.tycoonexchange.power.GridConnectionBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds the deferred block and block item registrations under the tycoonexchange namespace: the
 * broker terminal and the grid connection, each with the item that places it.
 */
public final class ModBlocks {

    /**
     * Both registers use the tycoonexchange namespace. The ids tycoonexchange:broker_terminal and
     * tycoonexchange:grid_connection depend on it.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "tycoonexchange");

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "tycoonexchange");

    public static final DeferredHolder<Block, BrokerTerminalBlock> BROKER_TERMINAL =
            BLOCKS.register("broker_terminal", () -> new BrokerTerminalBlock(Block.Properties.of()));

    /**
     * The supplier calls BROKER_TERMINAL.get(), so it only works once blocks are registered; the
     * block registry is filled before the item registry.
     */
    public static final DeferredHolder<Item, BlockItem> BROKER_TERMINAL_ITEM =
            ITEMS.register("broker_terminal", () -> new BlockItem(BROKER_TERMINAL.get(), new Item.Properties()));

    public static final DeferredHolder<Block, GridConnectionBlock> GRID_CONNECTION =
            BLOCKS.register("grid_connection", () -> new GridConnectionBlock(Block.Properties.of()));

    public static final DeferredHolder<Item, BlockItem> GRID_CONNECTION_ITEM =
            ITEMS.register("grid_connection", () -> new BlockItem(GRID_CONNECTION.get(), new Item.Properties()));

    private ModBlocks() {
    }

    /**
     * Both registers must be attached. Without ITEMS the blocks exist but have no item to place
     * them.
     */
    public static void register(IEventBus modEventBus) {
        // Must be called once during mod construction, before registry events fire.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
    }
}
