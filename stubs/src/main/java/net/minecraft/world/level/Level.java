// Stand-in for Minecraft's Level (not the real game): the loaded chunks, block reads and writes,
// and neighbour updates.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.redstone.Orientation;

public class Level {

    private static final int[][] NEIGHBOURS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    protected final Map<Long, LevelChunk> chunks = new LinkedHashMap<>();

    public void loadChunk(LevelChunk chunk) {
        chunks.put(chunk.getPos().pack(), chunk);
        chunk.setLoaded(true);
    }

    public void unloadChunk(ChunkPos pos) {
        LevelChunk chunk = chunks.remove(pos.pack());
        if (chunk != null) chunk.setLoaded(false);
    }

    /** The loaded chunk holding {@code pos}, or null. */
    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkAt(pos);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Stores {@code state} and, with {@link Block#UPDATE_NEIGHBORS}, tells the six neighbours that
     * the old block changed. Returns false when nothing changed.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = getChunkAt(pos);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) return false;
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            for (int[] d : NEIGHBOURS) {
                neighborChanged(pos.offset(d[0], d[1], d[2]), old.getBlock(), null);
            }
        }
        return true;
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, Orientation orientation) {
        getBlockState(pos).handleNeighborChanged(this, pos, neighborBlock);
    }
}
