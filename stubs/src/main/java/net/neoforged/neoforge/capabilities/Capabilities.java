// Stand-in for NeoForge's built-in capabilities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class Capabilities {
    private Capabilities() {}

    public static final class EnergyStorage {
        /**
         * Only the block capability exists here; NeoForge's EnergyStorage also has item and entity
         * capabilities.
         */
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = new BlockCapability<>();

        private EnergyStorage() {}
    }
}
