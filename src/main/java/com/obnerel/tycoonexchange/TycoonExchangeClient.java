package com.obnerel.tycoonexchange;

import com.obnerel.tycoonexchange.client.BrokerScreen;
import com.obnerel.tycoonexchange.client.GridScreen;
import com.obnerel.tycoonexchange.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

// This class will not load on dedicated servers. Accessing client side code from here is safe.
@Mod(value = TycoonExchange.MODID, dist = Dist.CLIENT)
public class TycoonExchangeClient {
    /**
     * Client-only entry point, kept apart so that config screen code never loads on a dedicated
     * server.
     */
    public TycoonExchangeClient(ModContainer container) {
        // Allows NeoForge to create a config screen for this mod's configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }

    // You can use EventBusSubscriber to automatically register all static methods in the class annotated with @SubscribeEvent
    @EventBusSubscriber(modid = TycoonExchange.MODID, value = Dist.CLIENT)
    public static class ClientModBusEvents {
        @SubscribeEvent
        static void registerScreens(RegisterMenuScreensEvent event) {
            // Each menu type gets its screen constructor here; a menu type with no registered
            // screen cannot be opened on the client.
            event.register(ModMenus.BROKER.get(), BrokerScreen::new);
            event.register(ModMenus.GRID.get(), GridScreen::new);
        }
    }
}
