// Stand-in for NeoForge's list of loaded mods.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        // True only for mods put into mods(), which this class never fills itself.
        return mods.containsKey(modId);
    }

    public Map<String, ModContainer> mods() {
        return mods;
    }
}
