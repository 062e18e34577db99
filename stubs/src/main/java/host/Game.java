// Stand-in for the game host: one world with its integrated server, the player "Player" and, on the client, its client.
package host;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class Game {
    /** The same player in every run. */
    static final UUID PLAYER_ID = UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8));
    /** A new world's seed. */
    static final long SEED = 8_675_309L;

    public final MinecraftServer server;
    public final ServerPlayer player;
    /** Null on the server dist. */
    public final LocalPlayer client;

    private Game(MinecraftServer server, ServerPlayer player, LocalPlayer client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    /** Loads the mod (once per JVM), reads the configs again and opens the world under {@code gameDir}. */
    public static Game open(Path gameDir, Dist dist) throws IOException {
        ModLoader.load(dist);
        for (ModContainer mod : ModList.get().mods().values()) {
            for (ModConfig config : mod.getConfigs()) config.load(gameDir.resolve("config"));
        }
        MinecraftServer server = new MinecraftServer(SEED, gameDir.resolve("world"));
        server.overworld().load();
        ServerPlayer player = new ServerPlayer(server, new GameProfile(PLAYER_ID, "Player"));
        server.getPlayerList().getPlayers().add(player);
        LocalPlayer client = null;
        if (ModLoader.dist() == Dist.CLIENT) {
            client = new LocalPlayer(player);
            Minecraft.getInstance().player = client;
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return new Game(server, player, client);
    }

    /** One game tick: the server, then the client's screen. */
    public void tick() {
        // Both tick on this one thread; Minecraft's integrated server ticks on its own.
        server.tickServer();
        Minecraft mc = Minecraft.getInstance();
        if (client != null && mc.screen != null) mc.screen.tick();
    }

    public void save() throws IOException {
        server.saveAll();
    }

    /** Saves and leaves the world. */
    public void close() throws IOException {
        // No ServerStoppingEvent or ServerStoppedEvent is posted here, unlike NeoForge when a
        // world closes.
        save();
        if (client != null) {
            Minecraft.getInstance().setScreen(null);
            Minecraft.getInstance().player = null;
        }
    }
}
