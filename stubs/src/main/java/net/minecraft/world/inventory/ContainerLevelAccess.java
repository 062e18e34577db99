// Stand-in for Minecraft's container level access: a level and position a menu is tied to, or none.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T otherwise) {
            return otherwise;
        }
    };

    <T> T evaluate(BiFunction<Level, BlockPos, T> function, T otherwise);

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> T evaluate(BiFunction<Level, BlockPos, T> function, T otherwise) {
                return function.apply(level, pos);
            }
        };
    }
}
