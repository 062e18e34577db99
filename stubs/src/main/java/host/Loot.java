// Stand-in for Minecraft's block loot: the drops a data/<ns>/loot_table/blocks/<id>.json names, with copied components.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class Loot {
    private Loot() {}

    static List<ItemStack> drops(BlockState state, BlockEntity be) throws Exception {
        List<ItemStack> out = new ArrayList<>();
        ResourceLocation id = Registries.BLOCK.getKey(state.getBlock());
        String path = "/data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        try (InputStream in = Loot.class.getResourceAsStream(path)) {
            if (in == null) return out;
            JsonObject table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                // Each entry names one item and gives a stack of one; pool rolls, conditions and
                // other entry types are not read, and only copy_components functions are applied,
                // unlike Minecraft's loot tables, which roll each pool and test its conditions.
                for (JsonElement e : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = e.getAsJsonObject();
                    Item item = Registries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()));
                    if (item == null) continue;
                    ItemStack stack = new ItemStack(item);
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) copy(f.getAsJsonObject(), be, stack);
                    }
                    out.add(stack);
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static void copy(JsonObject function, BlockEntity be, ItemStack stack) {
        if (be == null || !function.get("function").getAsString().endsWith("copy_components")) return;
        DataComponentMap components = be.collectComponents();
        for (JsonElement name : function.getAsJsonArray("include")) {
            DataComponentType<Object> type = (DataComponentType<Object>)
                    Registries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(name.getAsString()));
            Object value = type == null ? null : components.get(type);
            if (value != null) stack.set(type, value);
        }
    }
}
