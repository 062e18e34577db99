// Stand-in for NeoForge's packet distributor: encodes each payload into a fresh buffer and decodes it on the other side.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Delivery happens in-process and at once: the payload is encoded, decoded straight back and
 * handed to the receiver's handler before the send returns, whereas NeoForge sends it over the
 * connection.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    /** To the client of {@code player}; dropped when it has none. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        if (player.client != null) deliver(PayloadRegistrar.TO_CLIENT, payload, player.client);
    }

    /** From this client to its server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        LocalPlayer client = Minecraft.getInstance().player;
        if (client != null) deliver(PayloadRegistrar.TO_SERVER, payload, client.connection);
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(Map<ResourceLocation, PayloadRegistrar.Entry<?>> side, CustomPacketPayload payload,
                                    Player receiver) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Entry<T> entry = (PayloadRegistrar.Entry<T>) side.get(id);
        if (entry == null) throw new IllegalStateException("payload not registered for this direction: " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        entry.codec().encode(buf, (T) payload);
        T decoded = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) throw new IllegalStateException("payload " + id + " left bytes unread");
        entry.handler().handle(decoded, () -> receiver);
    }
}
