/*
 * Registers the menu types for the broker terminal and grid connection screens under the
 * tycoonexchange namespace; register must attach the deferred register to the mod event bus during
 * setup so both holders resolve.
 */
package com.obnerel.tycoonexchange.registry;

import com.obnerel.tycoonexchange.broker.BrokerMenu;
import com.obnerel.tycoonexchange.power.GridMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "tycoonexchange");

    /**
     * IMenuTypeExtension.create lets the menu constructor read extra data the server writes when
     * opening it, which a plain MenuType does not carry.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BrokerMenu>> BROKER =
            MENUS.register("broker_terminal", () -> IMenuTypeExtension.create(BrokerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<GridMenu>> GRID =
            MENUS.register("grid_connection", () -> IMenuTypeExtension.create(GridMenu::new));

    private ModMenus() {
    }

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
