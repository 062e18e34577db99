// Stand-in for Minecraft's data storage: saved data by name, loaded from and saved to the world's data folder.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;

    /** {@code folder} null keeps everything in memory. */
    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = folder == null ? null : folder.resolve(name + ".dat");
            try {
                data = file != null && Files.exists(file)
                        ? factory.deserializer().apply(NbtIo.read(file).getCompound("data"), HolderLookup.Provider.EMPTY)
                        : factory.constructor().get();
            } catch (IOException e) {
                // A read error throws here, while Minecraft logs it and makes new data instead.
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** Writes every dirty saved data. */
    public void save() throws IOException {
        if (folder == null) return;
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag file = new CompoundTag();
            file.put("data", e.getValue().save(new CompoundTag(), HolderLookup.Provider.EMPTY));
            // Unlike Minecraft, no data version is written beside the data tag.
            NbtIo.write(file, folder.resolve(e.getKey() + ".dat"));
            e.getValue().setDirty(false);
        }
    }
}
