// Stand-in for Minecraft's registry-aware packet buffer; the stand-in needs no registries on the wire.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * No registries are taken here; Minecraft's constructor also needs them.
     */
    public RegistryFriendlyByteBuf(ByteBuf buf) {
        super(buf);
    }
}
