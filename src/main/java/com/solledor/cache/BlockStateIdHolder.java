package com.solledor.cache;

/**
 * Exposes a cached integer registry id for a
 * {@link net.minecraft.world.level.block.state.BlockState}, usable as a key
 * for {@link BlockStateCache#get(int)}.
 */
public interface BlockStateIdHolder {

    /**
     * Returns the cached registry id for this blockstate.
     */
    int statestream$getCachedStateId();
}
