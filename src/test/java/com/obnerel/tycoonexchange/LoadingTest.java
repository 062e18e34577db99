/*
 * Starts a test game session in its own temporary directory and checks the mod's wiring end to
 * end. The registry holders resolve to the expected blocks, items, block entity type, menu types
 * and data component, and the creative tab lists both items. Using each placed block opens the
 * matching menu on the server and the matching screen on the client. The grid connection test then
 * follows placement ownership and block breaking through to both sides closing the menu.
 */
package com.obnerel.tycoonexchange;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tycoonexchange.broker.BrokerMenu;
import com.obnerel.tycoonexchange.client.BrokerScreen;
import com.obnerel.tycoonexchange.client.GridScreen;
import com.obnerel.tycoonexchange.power.GridConnectionBlockEntity;
import com.obnerel.tycoonexchange.power.GridMenu;
import com.obnerel.tycoonexchange.registry.ModBlockEntities;
import com.obnerel.tycoonexchange.registry.ModBlocks;
import com.obnerel.tycoonexchange.registry.ModComponents;
import com.obnerel.tycoonexchange.registry.ModMenus;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loads as the launcher loads it, and each block opens its menu and screen. */
class LoadingTest {

    @Test
    void loadsRegistriesAndCreativeTab(@TempDir Path dir) throws Exception {
        // Each test opens a fresh Session on its @TempDir, and try-with-resources closes it when
        // the test ends.
        try (Session s = new Session(dir)) {
            assertTrue(ModList.get().isLoaded(TycoonExchange.MODID));
            // Casting to BlockItem and comparing getBlock shows that each item holder was built
            // from its own block holder, not only that both were registered.
            assertEquals(ModBlocks.BROKER_TERMINAL.get(), ((BlockItem) ModBlocks.BROKER_TERMINAL_ITEM.get()).getBlock());
            assertEquals(ModBlocks.GRID_CONNECTION.get(), ((BlockItem) ModBlocks.GRID_CONNECTION_ITEM.get()).getBlock());
            assertEquals("tycoonexchange:tier", ModComponents.TIER.getId().toString());
            // isValid confirms the block entity type accepts the grid connection's default state,
            // the state the block creates its entity for.
            assertTrue(ModBlockEntities.GRID_CONNECTION.get().isValid(ModBlocks.GRID_CONNECTION.get().defaultBlockState()));
            assertEquals("tycoonexchange:broker_terminal", Registries.MENU.getKey(ModMenus.BROKER.get()).toString());
            assertEquals("tycoonexchange:grid_connection", Registries.MENU.getKey(ModMenus.GRID.get()).toString());
            // The creative command prints the tab title, then one indented line per item in tab
            // order, each with count 1 and its display name.
            assertEquals("Tycoon Exchange\n"
                    + "  tycoonexchange:broker_terminal x1 (Broker Terminal)\n"
                    + "  tycoonexchange:grid_connection x1 (Grid Connection)\n", s.run("creative"));
        }
    }

    @Test
    void blocksOpenTheirMenusAndScreens(@TempDir Path dir) throws Exception {
        try (Session s = new Session(dir)) {
            s.run("place broker_terminal 0 1 0", "use 0 1 0");
            assertTrue(s.game.player.containerMenu instanceof BrokerMenu);
            assertTrue(Minecraft.getInstance().screen instanceof BrokerScreen);
            // The screen command prints the screen class and its title, which is the block name
            // passed to SimpleMenuProvider.
            assertEquals("BrokerScreen Broker Terminal\n", s.run("screen"));

            s.run("place grid_connection 2 1 0", "use 2 1 0");
            // The server player's menu and the client's menu are checked separately. The client
            // copy gets its position from the extra data that GridConnectionBlock.useWithoutItem
            // writes into the buffer.
            assertTrue(s.game.player.containerMenu instanceof GridMenu m && m.pos().equals(new BlockPos(2, 1, 0)));
            assertTrue(s.game.client.containerMenu instanceof GridMenu m && m.pos().equals(new BlockPos(2, 1, 0)));
            assertEquals("GridScreen Grid Connection\n", s.run("screen"));
            // The placer owns the connection.
            var be = (GridConnectionBlockEntity) s.game.server.overworld().getBlockEntity(new BlockPos(2, 1, 0));
            // Ownership is set in setPlacedBy on the server, so the server-level block entity is
            // read here, not a client copy.
            assertEquals(com.obnerel.money.api.MoneyAPI.accountOf(s.game.player), be.owner());

            // Breaking the block closes the menu on the next tick, on both sides.
            s.run("break 2 1 0");
            assertTrue(s.game.server.overworld().getBlockState(new BlockPos(2, 1, 0)).is(Blocks.AIR));
            // The menus are not closed in the same step as the break; one tick is needed before
            // the screen is gone and both sides are back on the inventory menu.
            s.run("tick");
            assertEquals("none\n", s.run("screen"));
            assertTrue(s.game.player.containerMenu == s.game.player.inventoryMenu);
            assertTrue(s.game.client.containerMenu == s.game.client.inventoryMenu);
        }
    }
}
