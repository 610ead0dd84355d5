// Stand-in for Minecraft's FluidState (not the real game): the fluid a block state holds, EMPTY for most.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class FluidState {

    public static final FluidState EMPTY = new FluidState();

    public boolean isRandomlyTicking() {
        return false;
    }

    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
    }
}
