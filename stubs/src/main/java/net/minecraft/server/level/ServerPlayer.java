// Stand-in for Minecraft's server player: opens menus on both sides and sends messages to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.function.Consumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The client playing as this player, or null for one without a client. */
    public LocalPlayer client;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return server.overworld();
    }

    public void sendSystemMessage(Component message) {
        displayClientMessage(message, false);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (client != null) client.displayClientMessage(message, actionBar);
    }

    /** The server menu from the provider; the client makes its own from the menu type and the extra data. */
    @Override
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return;
        containerMenu = menu;
        if (client != null) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
            extraData.accept(buf);
            // The client screen opens within this same call, with no packet in between as in
            // Minecraft.
            client.openScreen(menu.getType(), containerCounter, buf, provider.getDisplayName());
        }
    }

    @Override
    public void closeContainer() {
        containerMenu = inventoryMenu;
        if (client != null) client.clientSideCloseContainer();
    }
}
