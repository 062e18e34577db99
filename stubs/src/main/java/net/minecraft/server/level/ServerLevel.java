// Stand-in for Minecraft's server level: the overworld with its seed, saved data and block entity ticks.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long seed;
    private final Path worldDir;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, long seed, Path worldDir) {
        this.server = server;
        this.seed = seed;
        this.worldDir = worldDir;
        this.dataStorage = new DimensionDataStorage(worldDir == null ? null : worldDir.resolve("data"));
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public long getSeed() {
        return seed;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public boolean setBlock(BlockPos pos, Block block) {
        return setBlockAndUpdate(pos, block.defaultBlockState());
    }

    /** The clocks move on, then every block entity with a ticker ticks. */
    public void tick() {
        gameTime++;
        // Day time always advances here, where Minecraft advances it only while the daylight cycle
        // game rule is on.
        dayTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (!(be.getBlockState().getBlock() instanceof EntityBlock eb)) continue;
            tickOne(eb, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickOne(EntityBlock block, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, be.getBlockState(),
                (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), be.getBlockState(), be);
    }

    /** Saves the saved data and the blocks with their block entities under the world directory. */
    public void save() throws IOException {
        if (worldDir == null) return;
        dataStorage.save();
        CompoundTag level = new CompoundTag();
        level.putLong("seed", seed);
        level.putLong("dayTime", dayTime);
        level.putLong("gameTime", gameTime);
        ListTag list = new ListTag();
        blocks.forEach((pos, state) -> {
            CompoundTag t = new CompoundTag();
            // Only the block id is saved, and load restores its default state, so block state
            // properties are lost; Minecraft keeps full states in chunk region files, not
            // level.dat.
            t.putString("block", Registries.BLOCK.getKey(state.getBlock()).toString());
            t.putInt("x", pos.getX());
            t.putInt("y", pos.getY());
            t.putInt("z", pos.getZ());
            BlockEntity be = blockEntities.get(pos);
            if (be != null) t.put("entity", be.saveWithFullMetadata(HolderLookup.Provider.EMPTY));
            list.add(t);
        });
        level.put("blocks", list);
        NbtIo.write(level, worldDir.resolve("level.dat"));
    }

    /** Loads what {@link #save} wrote, if anything. */
    public void load() throws IOException {
        Path file = worldDir == null ? null : worldDir.resolve("level.dat");
        if (file == null || !Files.exists(file)) return;
        CompoundTag level = NbtIo.read(file);
        seed = level.getLong("seed");
        dayTime = level.getLong("dayTime");
        gameTime = level.getLong("gameTime");
        for (Tag tag : level.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) tag;
            Block block = Registries.BLOCK.get(ResourceLocation.parse(t.getString("block")));
            if (block == null) continue;
            BlockPos pos = new BlockPos(t.getInt("x"), t.getInt("y"), t.getInt("z"));
            BlockState state = block.defaultBlockState();
            blocks.put(pos, state);
            if (t.contains("entity")) {
                BlockEntity be = BlockEntity.loadStatic(pos, state, t.getCompound("entity"), HolderLookup.Provider.EMPTY);
                if (be != null) setBlockEntity(be);
            }
        }
    }
}
