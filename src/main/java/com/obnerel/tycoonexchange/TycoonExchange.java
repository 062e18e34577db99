/*
 * Mod entry point: the constructor attaches the block, block entity, menu, component and
 * creative-tab registers to the mod event bus, adds listeners for network setup and capabilities,
 * registers the common config, and hooks the server tick and server start on the game bus. Each
 * server tick first settles all grid accounts and then advances the exchange. The creative tab
 * lists the broker terminal and the grid connection items.
 */
package com.obnerel.tycoonexchange;

import com.mojang.logging.LogUtils;
import com.obnerel.tycoonexchange.network.ExchangeNetwork;
import com.obnerel.tycoonexchange.power.GridAccounts;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.registry.ModBlockEntities;
import com.obnerel.tycoonexchange.registry.ModBlocks;
import com.obnerel.tycoonexchange.registry.ModComponents;
import com.obnerel.tycoonexchange.registry.ModMenus;
import com.obnerel.tycoonexchange.stock.Companies;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader builds this class for the MODID and passes in the mod event bus and container used by
 * the constructor.
 */
@Mod(TycoonExchange.MODID)
public class TycoonExchange {
    public static final String MODID = "tycoonexchange";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Tab entries are only created once this register is attached to the mod bus in the
     * constructor.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);

    /**
     * Icon and contents are suppliers, so the items are looked up only when the tab is shown,
     * after block registration has run.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB =
            CREATIVE_MODE_TABS.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup." + MODID))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModBlocks.BROKER_TERMINAL_ITEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        output.accept(ModBlocks.BROKER_TERMINAL_ITEM.get());
                        output.accept(ModBlocks.GRID_CONNECTION_ITEM.get());
                    })
                    .build());

    public TycoonExchange(IEventBus modEventBus, ModContainer modContainer) {
        // The deferred registers must be attached during construction, before the mod bus fires
        // its registration events.
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModComponents.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

        // The method reference's parameter type selects which mod-bus event it receives.
        modEventBus.addListener(ExchangeNetwork::register);
        modEventBus.addListener(TycoonExchange::registerCapabilities);

        // COMMON config exists on both client and server, so Config values can be read on either
        // side.
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);

        // Every server tick: settle the grid accounts, then advance the exchange.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            // The Post event fires at the end of each server tick.
            GridAccounts.settleAll(event.getServer());
            ExchangeNetwork.tick(event.getServer());
        });
        // Logs the company count once the server has finished starting.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) ->
                LOGGER.info("Tycoon Exchange: {} companies loaded", Companies.list().size()));
    }

    /** Exposes a grid connection's energy storage to other mods on every side. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The lambda ignores the side argument and returns the same storage for every face; the
        // cast relies on this block entity type producing GridConnectionBlockEntity instances.
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, ModBlockEntities.GRID_CONNECTION.get(),
                (be, side) -> ((GridConnectionBlockEntity) be).energy());
    }
}
