// Stand-in for another mod's energy cell: a block whose entity is a plain energy storage.
package host;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EnergyCell {
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "energycell");
    static final DeferredRegister<BlockEntityType<?>> TYPES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "energycell");
    static final DeferredHolder<Block, Block> CELL = BLOCKS.register("cell", CellBlock::new);
    static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Cell>> CELL_TYPE =
            TYPES.register("cell", () -> BlockEntityType.Builder.of(Cell::new, CELL.get()).build(null));

    private EnergyCell() {}

    static void register(IEventBus bus) {
        BLOCKS.register(bus);
        TYPES.register(bus);
        bus.addListener(RegisterCapabilitiesEvent.class, e ->
                e.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CELL_TYPE.get(), (cell, side) -> cell.storage));
    }

    static final class CellBlock extends Block implements EntityBlock {
        CellBlock() {
            super(Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new Cell(pos, state);
        }
    }

    static final class Cell extends BlockEntity {
        final Storage storage = new Storage();

        Cell(BlockPos pos, BlockState state) {
            super(CELL_TYPE.get(), pos, state);
        }
    }

    /** Holds up to a million FE. */
    static final class Storage implements IEnergyStorage {
        int stored;

        @Override
        public int receiveEnergy(int toReceive, boolean simulate) {
            int n = Math.max(0, Math.min(toReceive, getMaxEnergyStored() - stored));
            if (!simulate) stored += n;
            return n;
        }

        @Override
        public int extractEnergy(int toExtract, boolean simulate) {
            int n = Math.max(0, Math.min(toExtract, stored));
            if (!simulate) stored -= n;
            return n;
        }

        @Override
        public int getEnergyStored() {
            return stored;
        }

        @Override
        public int getMaxEnergyStored() {
            return 1_000_000;
        }

        @Override
        public boolean canExtract() {
            return true;
        }

        @Override
        public boolean canReceive() {
            return stored < getMaxEnergyStored();
        }
    }
}
