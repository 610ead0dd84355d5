package com.solledor.cache;

import com.solledor.StateStreamMod;
import com.solledor.config.StateStreamConfig;
import com.solledor.fallback.FallbackHandler;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of pre-computed block properties, keyed by
 * vanilla {@link BlockState} registry ID.
 *
 * <h3>Storage strategy</h3>
 * Flat {@code long[]} indexed by {@code blockStateId} — O(1) with zero
 * {@link java.util.Map} boxing overhead.  The {@link #BIT_VALID} sign bit
 * marks entries as populated; a slot storing {@code 0L} is treated as
 * invalid and reported as a miss.
 *
 * <h3>Encoding</h3>
 *
 * <pre>
 *  Bit  0       — isSolid
 *  Bit  1       — is air block
 *  Bit  2       — requires correct tool for drops
 *  Bits 8–15    — light emission level (clamped to 0–15)
 *  Bit  63      — BIT_VALID (sign bit; always set on populated entries)
 * </pre>
 *
 * <h3>Activation lifecycle</h3>
 * <ol>
 *   <li>Call {@link #populate()} once all block states are registered.</li>
 *   <li>Call {@code BlockStateCache.get(int)} to query.  The
 *       {@code ENABLED} flag guarantees safe degradation if population threw.</li>
 * </ol>
 *
 * <h3>Thread safety</h3>
 * {@code cache} is volatile so its reference update is visible across threads
 * immediately after {@link #populate()} publishes it.  Reads on the query path
 * incur only a volatile read of one reference plus the array load.
 * No synchronised blocks on the query path.
 */
public final class BlockStateCache {

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Cache");

    private static final String MODULE = "BlockStateCache";

    // -------------------------------------------------------------------------
    // Bit-layout constants
    // -------------------------------------------------------------------------

    public static final long BIT_SOLID          = 1L;        // bit 0
    public static final long BIT_IS_AIR         = 1L << 1;   // bit 1
    public static final long BIT_CORRECT_TOOL   = 1L << 2;   // bit 2

    /** Light emission is stored in bits 8–15 as an unsigned byte. */
    public static final int  SHIFT_LIGHT_EMISSION = 8;
    /**
     * Mask is 0xFF00. For example, light level 15 is stored as 0x0F00.
     */
    public static final long MASK_LIGHT_EMISSION  = 0xFFL << SHIFT_LIGHT_EMISSION;

    /** Bit 63 — validity sentinel; zero-initialised slots are treated as invalid. */
    public static final long BIT_VALID          = Long.MIN_VALUE; // 1L << 63

    // -------------------------------------------------------------------------
    // Observability counters
    // -------------------------------------------------------------------------

    /** Number of times {@link #get} served a valid entry from the cache. */
    public static final LongAdder cacheHits   = new LongAdder();
    public static final LongAdder cacheMisses  = new LongAdder();

    /** Number of entries checked by the audit pass in {@link #populate()}. */
    public static final LongAdder verifications = new LongAdder();

    /**
     * Set to {@code true} after populate() completes its audit without exception.
     */
    private static volatile boolean verified = false;

    // -------------------------------------------------------------------------
    // State
    // -------------------------------------------------------------------------

    /**
     * Live flag — passed to {@link com.solledor.fallback.FallbackHandler}
     * on a population failure and toggleable at runtime.  {@link #get(int)}
     * reports a miss while it is {@code false}.
     */
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);

    /** The flat per-blockstate-id property store. Null until {@link #populate()} publishes it. */
    private static volatile long[] cache = null;

    private BlockStateCache() {}

    // -------------------------------------------------------------------------
    // Population
    // -------------------------------------------------------------------------

    /**
     * Populate the cache from all registered block states in
     * {@code Block.BLOCK_STATE_REGISTRY}.
     *
     * <p>No-op if {@link StateStreamMod#getConfig()} reports
     * {@code jitInliningEnabled == false}.
     *
     * <p>After population, an audit pass re-encodes every live state and
     * compares it with the stored entry; any mismatch causes a fallback.
     */
    public static void populate() {
        // A null config counts as enabled, so calling populate before bootstrap still fills the
        // cache.
        if (!isConfigEnabled()) {
            return;
        }

        try {
            final int size = Block.BLOCK_STATE_REGISTRY.size();
            // Slots for ids outside 0..size-1 are skipped and stay 0L, so get reports them as
            // misses.
            final long[] arr = new long[size];

            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                final int id = Block.getId(state);
                if (id >= 0 && id < size) {
                    // BIT_VALID separates a real all-false state from an unfilled slot. A
                    // non-solid, non-air, unlit state encodes to 0 and is stored as
                    // 0x8000000000000000.
                    arr[id] = encode(state) | BIT_VALID;
                }
            }

            // Volatile write — establishes happens-before for all subsequent readers.
            cache = arr;

            // Hard audit: verify every registered state is present and uncorrupted.
            int audited = 0;
            // The audit reads states back by id. Any live state whose slot the first loop never
            // filled holds 0L, mismatches, and throws.
            for (int id = 0; id < size; id++) {
                final BlockState live = Block.stateById(id);
                // Null states are neither checked nor counted in verifications.
                if (live != null) {
                    final long expected = encode(live) | BIT_VALID;
                    if (expected != arr[id]) {
                        throw new StateStreamCacheException(
                                "Audit failure at stateId=" + id
                                + " cached=0x" + Long.toHexString(arr[id])
                                + " expected=0x" + Long.toHexString(expected));
                    }
                    audited++;
                }
            }

            verifications.add(audited);
            // Set only after every id has passed the audit.
            verified = true;

            LOGGER.info("[StateStream] BlockStateCache populated and audited: {} blockstate entries.", size);

            detectCreateMod();

        } catch (Exception ex) {
            // Any exception, from encode or from the audit, clears verified and passes ENABLED to
            // the fallback handler.
            verified = false;
            FallbackHandler.handleModuleFailure(MODULE, ENABLED, ex);
        }
    }

    // -------------------------------------------------------------------------
    // Query helpers
    // -------------------------------------------------------------------------

    /**
     * Return the pre-computed packed property word for {@code stateId}.
     *
     * <p>Returns {@code 0L} if the module is disabled, the cache has
     * not been populated, the ID is out of range, or the entry is not marked valid.
     *
     * @param stateId   result of {@link Block#getId(BlockState)}
     */
    public static long get(final int stateId) {
        // The volatile field is read once into a local. A concurrent invalidate then cannot null
        // the array between the bounds check and the load.
        final long[] arr = cache;
        // A disabled module, an unpopulated cache and an out-of-range id all count as misses and
        // return 0L.
        if (arr == null || !ENABLED.get() || stateId < 0 || stateId >= arr.length) {
            cacheMisses.increment();
            return 0L;
        }
        final long packed = arr[stateId];
        // Sign-bit test; an unfilled 0L slot fails it.
        if ((packed & BIT_VALID) == 0L) {
            cacheMisses.increment();
            return 0L;
        }
        cacheHits.increment();
        // The returned word still carries BIT_VALID, so it is negative. Callers must mask out the
        // bits they need.
        return packed;
    }

    /**
     * Convenience overload — derives the state ID from the object reference.
     * Prefer the int overload on hot paths (avoids a {@link Block#getId} call).
     */
    public static long get(final BlockState state) {
        // A null state returns 0L without touching the miss counter.
        if (state == null) return 0L;
        return get(Block.getId(state));
    }

    // -------------------------------------------------------------------------
    // Bit accessors
    // -------------------------------------------------------------------------

    public static boolean isSolid(final int stateId) {
        // A miss returns 0L, so the accessors give false or 0, the same as a real false or unlit
        // state.
        return (get(stateId) & BIT_SOLID) != 0L;
    }

    public static boolean isAir(final int stateId) {
        return (get(stateId) & BIT_IS_AIR) != 0L;
    }

    public static int lightEmission(final int stateId) {
        // Unsigned shift of the masked byte. For example, packed 0x8000000000000F00 yields 15.
        return (int) ((get(stateId) & MASK_LIGHT_EMISSION) >>> SHIFT_LIGHT_EMISSION);
    }

    /** Returns {@code true} if {@link #populate()} completed its audit without error. */
    public static boolean isAudited() {
        return verified;
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    /**
     * Invalidate the cache and reset all counters.
     * After calling this, {@link #populate()} must be called again.
     */
    public static void invalidate() {
        // ENABLED is left as it is; only the array, the audit flag and the counters are reset.
        cache = null;
        verified = false;
        cacheHits.reset();
        cacheMisses.reset();
        verifications.reset();
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private static long encode(final BlockState state) {
        long v = 0L;
        if (state.isSolid())                   v |= BIT_SOLID;
        if (state.isAir())                     v |= BIT_IS_AIR;
        if (state.requiresCorrectToolForDrops()) v |= BIT_CORRECT_TOOL;
        // Clamped to 15. An emission of 20 is stored as 15.
        final long light = Math.min(15, state.getLightEmission()) & 0xFFL;
        v |= (light << SHIFT_LIGHT_EMISSION);
        return v;
    }

    private static boolean isConfigEnabled() {
        final StateStreamConfig cfg = StateStreamMod.getConfig();
        return cfg == null || cfg.jitInliningEnabled;
    }

    /**
     * Log a notice if Create is detected — informational only; the module
     * functions identically regardless.
     */
    private static void detectCreateMod() {
        try {
            // Scans block registry keys for the "create" namespace. Any exception here is
            // swallowed so it cannot reach populate's fallback.
            final boolean createFound = BuiltInRegistries.BLOCK.keySet().stream()
                    .anyMatch(id -> id.getNamespace().equals("create"));
            if (createFound) {
                LOGGER.info("[StateStream] Create mod detected — extended BlockState caching active for Kinetics");
            }
        } catch (Exception ignored) {
            // Don't let an informational log interrupt the module initialisation sequence.
        }
    }
}
