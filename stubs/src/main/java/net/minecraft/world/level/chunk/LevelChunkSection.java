// Stand-in for Minecraft's LevelChunkSection (not the real game): 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {

    private final BlockState[] states = new BlockState[4096];
    private int nonEmptyBlockCount;

    public LevelChunkSection() {
        Arrays.fill(states, Blocks.AIR.defaultBlockState());
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states[(y << 8) | (z << 4) | x];
    }

    /** Stores {@code state} at local x, y, z and returns the state it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = (y << 8) | (z << 4) | x;
        BlockState old = states[index];
        states[index] = state;
        if (!old.isAir()) nonEmptyBlockCount--;
        if (!state.isAir()) nonEmptyBlockCount++;
        return old;
    }
}
