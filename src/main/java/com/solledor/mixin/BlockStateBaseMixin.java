package com.solledor.mixin;

import com.solledor.cache.BlockStateIdHolder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a lazy {@code statestream$cachedStateId} accessor to every
 * {@code BlockBehaviour.BlockStateBase} instance via {@link BlockStateIdHolder}.
 */
@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase")
public abstract class BlockStateBaseMixin implements BlockStateIdHolder {

    /**
     * Cached registry ID. {@code Integer.MIN_VALUE} means not yet looked up.
     * -1 means the lookup failed.
     */
    @Unique
    private int statestream$cachedStateId = Integer.MIN_VALUE;

    /**
     * Lazy initializer: looks up the ID in
     * {@link Block#BLOCK_STATE_REGISTRY} the first time this method is called,
     * then caches the result. Subsequent calls return the cached value.
     *
     * @return the block state's registry ID, or -1 if the lookup failed
     */
    @Override
    public int statestream$getCachedStateId() {
        int id = statestream$cachedStateId;
        // MIN_VALUE rather than -1 marks "not looked up", so a failed lookup is cached as -1 and
        // never retried. Concurrent first calls may each run the lookup; the int write is atomic,
        // so a reader sees the sentinel or a whole value.
        if (id == Integer.MIN_VALUE) {
            // Cast 'this' to BlockState for the registry lookup.
            try {
                id = Block.BLOCK_STATE_REGISTRY.getId(
                        (BlockState) (Object) this);
            } catch (Throwable ignored) {
                id = -1;
            }
            statestream$cachedStateId = id;
        }
        return id;
    }
}
