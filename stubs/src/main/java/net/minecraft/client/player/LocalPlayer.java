// Stand-in for Minecraft's client player: its menu and screen, its chat, and its link to the server player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    /** The server player this client plays as. */
    public final ServerPlayer connection;
    /** Chat lines received, oldest first. */
    public final List<String> chat = new ArrayList<>();

    public LocalPlayer(ServerPlayer connection) {
        super(new GameProfile(connection.getUUID(), connection.getGameProfile().getName()));
        this.connection = connection;
        connection.client = this;
    }

    /** The stand-in client keeps no level of its own. */
    @Override
    public Level level() {
        return null;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        chat.add(message.getString());
    }

    public void openScreen(MenuType<?> type, int id, RegistryFriendlyByteBuf extraData, Component title) {
        AbstractContainerMenu menu = type.create(id, getInventory(), extraData);
        containerMenu = menu;
        Minecraft.getInstance().setScreen(MenuScreens.create(type, menu, getInventory(), title));
    }

    /** Closing from the client tells the server, then closes here. */
    @Override
    public void closeContainer() {
        // The server player's menu is swapped directly, with no close packet and no server-side
        // close handling.
        connection.containerMenu = connection.inventoryMenu;
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) mc.setScreen(null);
    }
}
