package com.solledor.mixin;

import com.solledor.cache.BlockStateCache;
import com.solledor.cache.BlockStateIdHolder;

import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast-path overrides for three {@link BlockState} methods, which are declared on
 * {@code BlockBehaviour.BlockStateBase}, so that is the class injected into.
 *
 * <h3>Implementation</h3>
 * <ol>
 * <li>Read {@code statestream$cachedStateId} from the implementing
 * {@code BlockStateBase} (populated lazily by {@link BlockStateBaseMixin}).</li>
 * <li>Look up the metadata word via {@link BlockStateCache#get}.</li>
 * <li>Set the return value from the bit-packed metadata word.</li>
 * <li>If the cache is disabled, the cached state ID is negative, or the
 * metadata word is 0, do nothing — vanilla dispatch continues unchanged.</li>
 * <li>On error, the cache is disabled.</li>
 * </ol>
 */
@Mixin(targets = "net.minecraft.world.level.block.state.BlockBehaviour$BlockStateBase", priority = 900)
public abstract class BlockStateMixin {

    /**
     * Fast-path override for {@link BlockState#isSolid()}.
     * The flag is stored in bit 0 of the metadata word.
     */
    @Inject(method = "isSolid", at = @At("HEAD"), cancellable = true, require = 0)
    private void statestream$isSolid(CallbackInfoReturnable<Boolean> cir) {
        // Once any of the three hooks fails, ENABLED is false and all three fall through to
        // vanilla.
        if (!BlockStateCache.ENABLED.get()) {
            return;
        }
        try {
            // Cast 'this' to our injected interface to access the JIT cache
            int id = ((BlockStateIdHolder) (Object) this).statestream$getCachedStateId();
            // A negative ID means the registry lookup failed; vanilla answers.
            if (id < 0) {
                return;
            }
            long entry = BlockStateCache.get(id);
            // A zero word is treated as no cached data and left to vanilla.
            if (entry == 0L) {
                return;
            }
            // For entry 0x0E01, bit 0 is set, so isSolid returns true.
            cir.setReturnValue((entry & BlockStateCache.BIT_SOLID) != 0L);
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] BlockStateMixin.isSolid error — disabling cache", ex);
            // The return value is left unset, so vanilla answers this call as well.
            BlockStateCache.ENABLED.set(false);
        }
    }

    /**
     * Fast-path override for {@link BlockState#isAir()}.
     * The flag is stored in bit 1 of the metadata word.
     */
    @Inject(method = "isAir", at = @At("HEAD"), cancellable = true, require = 0)
    private void statestream$isAir(CallbackInfoReturnable<Boolean> cir) {
        if (!BlockStateCache.ENABLED.get()) {
            return;
        }
        try {
            // Cast 'this' to our injected interface to access the JIT cache
            int id = ((BlockStateIdHolder) (Object) this).statestream$getCachedStateId();
            if (id < 0) {
                return;
            }
            long entry = BlockStateCache.get(id);
            if (entry == 0L) {
                return;
            }
            // For entry 0x0E01, bit 1 is clear, so isAir returns false.
            cir.setReturnValue((entry & BlockStateCache.BIT_IS_AIR) != 0L);
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] BlockStateMixin.isAir error — disabling cache", ex);
            BlockStateCache.ENABLED.set(false);
        }
    }

    /**
     * Fast-path override for {@link BlockState#getLightEmission()}.
     *
     * <p>
     * Light emission is stored in bits [8, 15] of the metadata word.
     */
    @Inject(method = "getLightEmission", at = @At("HEAD"), cancellable = true, require = 0)
    private void statestream$getLightEmission(CallbackInfoReturnable<Integer> cir) {
        if (!BlockStateCache.ENABLED.get()) {
            return;
        }
        try {
            // Cast 'this' to our injected interface to access the JIT cache
            int id = ((BlockStateIdHolder) (Object) this).statestream$getCachedStateId();
            if (id < 0) {
                return;
            }
            long entry = BlockStateCache.get(id);
            if (entry == 0L) {
                return;
            }
            // For entry 0x0E01: 0x0E01 & 0xff00 = 0x0E00, shifted right by 8 gives 14.
            cir.setReturnValue((int) ((entry & BlockStateCache.MASK_LIGHT_EMISSION)
                    >>> BlockStateCache.SHIFT_LIGHT_EMISSION));
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] BlockStateMixin.getLightEmission error — disabling cache", ex);
            BlockStateCache.ENABLED.set(false);
        }
    }
}
