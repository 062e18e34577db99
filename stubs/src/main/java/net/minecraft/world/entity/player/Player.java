// Stand-in for Minecraft's player: profile, tags, inventory, open menu and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Set<String> tags = new LinkedHashSet<>();
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public Set<String> getTags() {
        return tags;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public abstract Level level();

    /** A line in chat ({@code actionBar} false) or above the hot bar. */
    public abstract void displayClientMessage(Component message, boolean actionBar);

    /** Opens a menu; only the server side does, writing {@code extraData} for the client's menu. */
    public void openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
    }

    public void openMenu(MenuProvider provider) {
        openMenu(provider, buf -> {});
    }

    /** Back to the inventory menu. */
    public abstract void closeContainer();
}
