package com.solledor.mixin;

import com.solledor.culling.UpdateCuller;
import com.solledor.ticking.ReactiveTickRegistry;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts {@link Level} to provide two independent optimizations:
 *
 * <ul>
 *   <li><b>Update Culling:</b> {@code neighborChanged} is
 *       cancelled at HEAD for registered inert block pairs.</li>
 *   <li><b>Reactive Tick Registry:</b> {@code setBlock} captures
 *       the old state at HEAD and after the actual set it calls
 *       {@link ReactiveTickRegistry#onBlockChanged} to keep the registry in
 *       sync. Only fired when the block was actually placed ({@code cir.getReturnValue()}).</li>
 * </ul>
 *
 * <p>The HEAD snapshot uses a per-thread map keyed by position to carry the old
 * state from HEAD to RETURN, so nested {@code setBlock} calls keep their own;
 * RETURN always clears the entry it used.
 */
@Mixin(value = Level.class, priority = 900)
public abstract class LevelMixin {

    // Per-thread pre-setBlock states by packed position, carried from HEAD to RETURN.
    // Populated by HEAD; each RETURN consumes and clears its own position's entry.
    private static final ThreadLocal<Map<Long, BlockState>> STATESTREAM$OLD_STATES =
            ThreadLocal.withInitial(HashMap::new);

    // ---- Update suppression ----

    /**
     * Cancels the neighbor update for pairs where the source block cannot
     * cause a meaningful state change in the receiver block (registered in
     * {@link UpdateCuller}).
     *
     * <p>Fast-path flow:<br>
     * <ol>
     *   <li>{@link UpdateCuller#ENABLED} false or no pairs registered → return immediately.</li>
     *   <li>Receiver {@code BlockState} read from {@link Level#getBlockState}.</li>
     *   <li>{@link UpdateCuller#couldSuppressSource(Block)}
     *       false → return without Identifier lookup.</li>
     *   <li>Pair lookup in {@link UpdateCuller#shouldSuppress}.</li>
     *   <li>If match: cancel. Otherwise: continue to vanilla.</li>
     * </ol>
     *
     * <p>Failure: catches any exception, logs it, and disables
     * {@link UpdateCuller} globally for this session.
     *
     * @param pos         the block position receiving the neighbor change
     * @param sourceBlock the block that changed state at the neighbor position
     * @param orientation the orientation of the update
     */
    @Inject(
            method = "neighborChanged(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/Block;"
                    + "Lnet/minecraft/world/level/redstone/Orientation;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0  // Non-fatal if signature diverges
    )
    private void statestream$neighborChanged(
            BlockPos pos,
            Block sourceBlock,
            Orientation orientation,
            CallbackInfo ci) {

        // Fast-path: culling disabled → vanilla
        if (!UpdateCuller.ENABLED.get()) return;

        // Fast-path: no inert pairs registered → vanilla
        if (UpdateCuller.isEmpty()) return;

        try {
            Level self = (Level) (Object) this;

            // Read the receiver block.
            BlockState receiverState = self.getBlockState(pos);
            Block     receiverBlock = receiverState.getBlock();

            // Coarse Block pre-filter: avoids Identifier lookup for unregistered sources.
            if (!UpdateCuller.couldSuppressSource(sourceBlock)) return;

            // Resolve Identifiers only when the pre-filter hit.
            Identifier receiverId = BuiltInRegistries.BLOCK.getKey(receiverBlock);
            // shouldSuppress takes the source first, then the receiver.
            Identifier sourceId = BuiltInRegistries.BLOCK.getKey(sourceBlock);

            // A match cancels the whole neighbor update at the receiver; no match leaves vanilla
            // untouched.
            if (UpdateCuller.shouldSuppress(sourceId, receiverId)) {
                ci.cancel();
            }
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] LevelMixin.neighborChanged error — suppression skipped", ex);
            // The update itself is not cancelled, so vanilla still handles it; later calls skip
            // culling entirely.
            UpdateCuller.ENABLED.set(false);
        }
    }

    // ---- Reactive block-state change tracking ----

    /**
     * Captures the old state at HEAD so that {@link #statestream$afterSetBlock}
     * can pass both old and new to {@link ReactiveTickRegistry#onBlockChanged}.
     *
     * <p>Populated at HEAD, consumed (and cleared) at RETURN. The
     * {@code require = 0} guard ensures graceful no-op if the method signature
     * diverges.
     */
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;I)Z",
            at = @At("HEAD"),
            require = 0   // Non-fatal if signature diverges
    )
    private void statestream$captureOldState(
            BlockPos pos, BlockState newState, int flags,
            CallbackInfoReturnable<Boolean> cir) {

        // Only capture if the registry is active (ENABLED=true).
        if (!ReactiveTickRegistry.ENABLED.get()) return;

        try {
            Level self = (Level) (Object) this;
            // Read at HEAD because by RETURN the position already holds newState. The per-thread
            // map keeps setBlock calls on different threads from mixing their snapshots, and the
            // position key keeps a nested setBlock (a neighbour update breaking a block) from
            // taking the outer call's.
            STATESTREAM$OLD_STATES.get().put(pos.asLong(), self.getBlockState(pos));
        } catch (Exception ignored) {
            // Clear the snapshot so RETURN's null-check skips the registry update.
            STATESTREAM$OLD_STATES.get().remove(pos.asLong());
        }
    }

    /**
     * Notifies {@link ReactiveTickRegistry} when a block-state change
     * occurs via {@code setBlock}. Only fires when the call succeeded
     * ({@code cir.getReturnValue() == true}) and an old state was captured.
     *
     * <p>The RETURN injection is failure-tolerant: any exception sets
     * {@code ReactiveTickRegistry.ENABLED} to false and logs a warning,
     * so random ticking falls back to vanilla.
     */
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;I)Z",
            at = @At("RETURN"),
            require = 0
    )
    private void statestream$afterSetBlock(
            BlockPos pos, BlockState newState, int flags,
            CallbackInfoReturnable<Boolean> cir) {

        // Retrieve and always clear this position's snapshot.
        // Must clear even if we return early below to prevent state leak.
        // Cleared before the ENABLED check: if ENABLED turned false between HEAD and RETURN, a
        // kept value would be read by a later setBlock at this position whose HEAD captured
        // nothing.
        BlockState oldState = STATESTREAM$OLD_STATES.get().remove(pos.asLong());

        if (!ReactiveTickRegistry.ENABLED.get()) return;
        // A false or null result means setBlock reported no placement, so the registry is left as
        // is.
        if (!Boolean.TRUE.equals(cir.getReturnValue())) return;
        // Null when HEAD ran with the registry disabled or its read failed.
        if (oldState == null) return;

        try {
            ReactiveTickRegistry.onBlockChanged(pos, oldState, newState);
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] LevelMixin.afterSetBlock error — tick registry not updated", ex);
            // Disable the reactive tick registry globally rather than risk corrupting it.
            // Vanilla randomlyTick continues unchanged from this point forward.
            ReactiveTickRegistry.ENABLED.set(false);
        }
    }
}
