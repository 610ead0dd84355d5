// Stand-in for Minecraft's LevelChunk (not the real game): a column of sections from minY up, with
// vanilla random ticking.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk {

    private final ChunkPos pos;
    private final int minY;
    private final LevelChunkSection[] sections;
    private boolean loaded;

    public LevelChunk(ChunkPos pos, int minY, int sectionCount) {
        this.pos = pos;
        this.minY = minY;
        this.sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getMinY() {
        return minY;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public BlockState getBlockState(BlockPos pos) {
        int index = (pos.getY() - minY) >> 4;
        if (index < 0 || index >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[index].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Stores {@code state}; returns the replaced state, or null if nothing changed or pos is out of height. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int index = (pos.getY() - minY) >> 4;
        if (index < 0 || index >= sections.length) return null;
        BlockState old = sections[index].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
        return old == state ? null : old;
    }

    /** Vanilla random ticking: randomTickSpeed random picks in each non-air section, each block and its fluid. */
    public void randomlyTick(ServerLevel level) {
        // Vanilla runs this loop in ServerLevel's chunk ticking, not in the chunk, and here
        // ServerLevel.tick reaches it.
        int randomTickSpeed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
        RandomSource random = level.getRandom();
        for (int s = 0; s < sections.length; s++) {
            // Vanilla skips sections that hold no randomly ticking block or fluid, while here any
            // section that is not all air is sampled.
            if (sections[s].hasOnlyAir()) continue;
            for (int i = 0; i < randomTickSpeed; i++) {
                int pick = random.nextInt(4096);
                BlockState state = sections[s].getBlockState(pick & 15, pick >> 8, (pick >> 4) & 15);
                BlockPos at = new BlockPos((pos.x() << 4) | (pick & 15), minY + (s << 4) + (pick >> 8),
                        (pos.z() << 4) | ((pick >> 4) & 15));
                if (state.isRandomlyTicking()) state.randomTick(level, at, random);
                FluidState fluid = state.getFluidState();
                if (fluid.isRandomlyTicking()) fluid.randomTick(level, at, random);
            }
        }
    }
}
