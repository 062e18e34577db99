// Stand-in for NeoForge's payload context: the receiving side's player and its main-thread work.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {

    Player player();

    /** The stand-in handles packets on the game thread already, so the work runs at once. */
    default void enqueueWork(Runnable work) {
        work.run();
    }
}
