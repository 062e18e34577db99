// Stand-in for Minecraft's server: one overworld, its players and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld;
    private int tickCount;

    /** {@code worldDir} null keeps the world in memory. */
    public MinecraftServer(long seed, Path worldDir) {
        overworld = new ServerLevel(this, seed, worldDir);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getTickCount() {
        return tickCount;
    }

    public HolderLookup.Provider registryAccess() {
        // An empty lookup here; Minecraft's server returns its full registries.
        return HolderLookup.Provider.EMPTY;
    }

    /** One tick: the level's clocks and block entities, the tick event, then menus that are no longer valid close. */
    public void tickServer() {
        tickCount++;
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        for (ServerPlayer p : playerList.getPlayers()) {
            if (p.containerMenu != p.inventoryMenu && !p.containerMenu.stillValid(p)) p.closeContainer();
        }
    }

    public void saveAll() throws IOException {
        overworld.save();
    }
}
