// Stand-in for Minecraft's component codec: text or key, arguments as components, then siblings.
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    private ComponentSerialization() {}

    /**
     * The wire form is this stub's own, where Minecraft encodes a component as NBT through its
     * codec.
     */
    private static void write(RegistryFriendlyByteBuf buf, Component component) {
        MutableComponent c = (MutableComponent) component;
        buf.writeBoolean(c.key != null);
        buf.writeUtf(c.key != null ? c.key : c.text);
        if (c.key != null) {
            buf.writeVarInt(c.args.length);
            for (Object a : c.args) write(buf, a instanceof Component ac ? ac : Component.literal(String.valueOf(a)));
        }
        buf.writeVarInt(c.siblings.size());
        for (Component s : c.siblings) write(buf, s);
    }

    private static Component read(RegistryFriendlyByteBuf buf) {
        boolean translatable = buf.readBoolean();
        String textOrKey = buf.readUtf();
        MutableComponent c;
        if (translatable) {
            Object[] args = new Object[buf.readVarInt()];
            for (int i = 0; i < args.length; i++) args[i] = read(buf);
            c = Component.translatable(textOrKey, args);
        } else {
            c = Component.literal(textOrKey);
        }
        for (int n = buf.readVarInt(); n > 0; n--) c.append(read(buf));
        return c;
    }
}
