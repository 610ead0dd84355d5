package com.solledor.ticking;

import com.solledor.StateStreamMod;
import com.solledor.config.StateStreamConfig;
import com.solledor.fallback.FallbackHandler;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks randomly-ticking block positions per section, including blocks whose fluid random ticks.
 *
 * <h2>Why per-section?</h2>
 * Sections that are empty or hold no tickable blocks are skipped structurally, so callers only
 * touch the sections that actually contain tickable positions.
 *
 * <h2>Encoding</h2>
 * Each tickable position is a single {@code short} encoding (x, z, localY) in the low 12 bits.
 * {@code encoded = (y & 0xF) << 8 | (z & 0xF) << 4 | (x & 0xF)}.
 *
 * <h2>Storage</h2>
 * {@code REGISTRY} — chunkKey → {@link ChunkEntry}.
 *
 * {@link ChunkEntry} holds:
 * <ul>
 *   <li>{@code minY} — chunk's minimum Y, for translating a Y coord back to a section index.</li>
 *   <li>{@code perSection} — {@code short[sectionCount][]}, each section's sorted encoded-pos array.</li>
 *   <li>{@code nonEmptyMask} — bit i set iff {@code perSection[i]} is non-empty.</li>
 *   <li>{@code totalCount} — sum of per-section array lengths.</li>
 * </ul>
 *
 * <h2>Thread safety</h2>
 * The per-entry arrays are immutable and copy-on-write; {@link #totalTracked} is {@link LongAdder}
 * for lock-free stats; {@link #REGISTRY} is {@link ConcurrentHashMap}, so {@link #getChunkEntry}
 * is safe from any thread.
 *
 * <h2>Failure isolation</h2>
 * Any exception inside a hook disables only this module ({@link #ENABLED}). See {@link FallbackHandler}.
 */
public final class ReactiveTickRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Ticking");
    static final String MODULE = "ReactiveTickRegistry";

    /** Flipped off by {@link FallbackHandler} on unexpected exception. */
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);

    /**
     * Per-chunk tickable-position index. Immutable — mutations use copy-on-write.
     */
    public static final class ChunkEntry {
        /** Chunk's minimum Y (inclusive); each section spans minY&nbsp;+&nbsp;(index&nbsp;&lt;&lt;&nbsp;4) ..'+15'. */
        public final int minY;
        /** {@code perSection[i]} holds sorted encoded positions for section i (may be {@code EMPTY_SHORT}). */
        public final short[][] perSection;
        /** Bit i set iff {@code perSection[i].length &gt; 0}. */
        public final long nonEmptyMask;
        /** Sum of per-section lengths. Precomputed so callers avoid summation on the hot path. */
        public final int totalCount;

        public ChunkEntry(int minY, short[][] perSection, long mask, int total) {
            this.minY = minY;
            this.perSection = perSection;
            this.nonEmptyMask = mask;
            this.totalCount = total;
        }
    }

    static final short[] EMPTY_SHORT = new short[0];

    private static final ConcurrentHashMap<Long, ChunkEntry> REGISTRY = new ConcurrentHashMap<>();

    /** Sum of every entry's {@code totalCount}, for stats. LongAdder: lock-free on both sides. */
    public static final LongAdder totalTracked = new LongAdder();

    private ReactiveTickRegistry() {}

    // ── key + position helpers ────────────────────────────────────────────

    public static long chunkKey(int chunkX, int chunkZ) {
        return ChunkPos.pack(chunkX, chunkZ);
    }

    public static short encodePos(int x, int z, int ly) {
        // The result never exceeds 0xFFF, so the short is never negative. Example: x 3, z 5, y 2
        // gives 0x253 = 595.
        return (short) ((x & 0xF) | ((z & 0xF) << 4) | ((ly & 0xF) << 8));
    }

    public static int decodeX(short enc)       { return enc & 0xF; }
    public static int decodeZ(short enc)       { return (enc >>> 4) & 0xF; }
    public static int decodeLocalY(short enc)  { return (enc >>> 8) & 0xF; }

    // ── chunk lifecycle ───────────────────────────────────────────────────

    /**
     * Build the per-section index from chunk data. Called once per chunk load.
     */
    public static void onChunkLoad(LevelChunk chunk) {
        if (!ENABLED.get() || !isConfigEnabled()) return;
        try {
            long key = chunk.getPos().pack();
            LevelChunkSection[] sections = chunk.getSections();
            int minY = chunk.getMinY();
            short[][] perSection = new short[sections.length][];
            long mask = 0L;
            int total = 0;
            // Per-chunk scratch buffer reused across sections — avoids N × 4096 short allocations.
            short[] scratch = new short[4096];

            for (int s = 0; s < sections.length; s++) {
                LevelChunkSection sec = sections[s];
                // Skipped sections get EMPTY_SHORT rather than null, so every perSection slot can
                // be read for its length.
                if (sec == null || sec.hasOnlyAir()) {
                    perSection[s] = EMPTY_SHORT;
                    continue;
                }
                int count = 0;
                for (int ly = 0; ly < 16; ly++) {
                    for (int lz = 0; lz < 16; lz++) {
                        for (int lx = 0; lx < 16; lx++) {
                            BlockState st = sec.getBlockState(lx, ly, lz);
                            if (isTickable(st)) {
                                scratch[count++] = encodePos(lx, lz, ly);
                            }
                        }
                    }
                }
                if (count == 0) {
                    perSection[s] = EMPTY_SHORT;
                } else {
                    short[] arr = Arrays.copyOf(scratch, count);
                    // binarySearch in onBlockChanged needs ascending order. Codes stay within 12
                    // bits, so signed short order equals numeric order.
                    Arrays.sort(arr);
                    perSection[s] = arr;
                    // Bit s mirrors a non-empty perSection[s].
                    mask |= (1L << s);
                    total += count;
                }
            }

            ChunkEntry entry = new ChunkEntry(minY, perSection, mask, total);
            // put replaces any earlier entry for a reloaded chunk, so its old count is subtracted
            // before the new one is added.
            ChunkEntry prev = REGISTRY.put(key, entry);
            if (prev != null) {
                // Chunk already indexed — drop the previous entry's count.
                totalTracked.add(-prev.totalCount);
            }
            totalTracked.add(total);

            LOGGER.debug("[StateStream] Chunk ({},{}) loaded: {} tickables across {} non-empty sections.",
                chunk.getPos().x(), chunk.getPos().z(), total, Long.bitCount(mask));
        } catch (Exception ex) {
            FallbackHandler.handleModuleFailure(MODULE, ENABLED, ex);
        }
    }

    /** Remove an entry when a chunk unloads. */
    public static void onChunkUnload(int chunkX, int chunkZ) {
        // Not gated on ENABLED, so unloads still remove entries and keep totalTracked consistent
        // after the module is disabled.
        ChunkEntry removed = REGISTRY.remove(chunkKey(chunkX, chunkZ));
        if (removed != null) {
            totalTracked.add(-removed.totalCount);
        }
    }

    // ── block change ──────────────────────────────────────────────────────

    /**
     * Update the per-section index after a server-side block change.
     * O(log n) binary-search + O(n) array copy within a single section, where
     * {@code n ≤ 4096}.
     */
    public static void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (!ENABLED.get() || !isConfigEnabled()) return;
        try {
            boolean wasTickable = oldState != null && isTickable(oldState);
            boolean nowTickable = newState != null && isTickable(newState);
            // Only a change in tickability alters the index.
            if (wasTickable == nowTickable) return; // no registry change

            // Must yield the same key as chunk.getPos().pack() in onChunkLoad, or updates would
            // miss the loaded entry.
            long key   = chunkKey(pos.getX() >> 4, pos.getZ() >> 4);
            ChunkEntry current;
            ChunkEntry updated;
            int volumeDelta;
            // Retry until the copy-on-write entry is swapped in against an unchanged current entry.
            do {
                current = REGISTRY.get(key);
                if (current == null) return; // chunk not loaded / not tracked → nothing to do

                // Arithmetic shift floors, so a Y below minY gives a negative index and is
                // rejected below. Example: minY -64, y -1 gives 63 >> 4 = 3.
                int sectionIdx = (pos.getY() - current.minY) >> 4;
                if (sectionIdx < 0 || sectionIdx >= current.perSection.length) return;

                // Always 0..15 once the index is in range. Continuing the example: -1 - (-64 + 48)
                // = 15.
                int localY = pos.getY() - (current.minY + (sectionIdx << 4));
                // Masking keeps negative block coordinates in range, e.g. x -1 becomes 15.
                short encoded = encodePos(pos.getX() & 0xF, pos.getZ() & 0xF, localY);

                short[] section = current.perSection[sectionIdx];
                short[] newSection;

                if (nowTickable) {
                    int idx = Arrays.binarySearch(section, encoded);
                    // Returning without a swap leaves the map and totalTracked unchanged.
                    if (idx >= 0) return; // already tracked
                    int insertAt = -(idx + 1);
                    newSection = new short[section.length + 1];
                    System.arraycopy(section, 0, newSection, 0, insertAt);
                    newSection[insertAt] = encoded;
                    System.arraycopy(section, insertAt, newSection, insertAt + 1, section.length - insertAt);
                    volumeDelta = +1;
                } else {
                    int idx = Arrays.binarySearch(section, encoded);
                    if (idx < 0) return; // wasn't tracked
                    // Removing the last position reuses the shared empty array, so the mask bit is
                    // cleared below.
                    if (section.length == 1) {
                        newSection = EMPTY_SHORT;
                    } else {
                        newSection = new short[section.length - 1];
                        System.arraycopy(section, 0, newSection, 0, idx);
                        System.arraycopy(section, idx + 1, newSection, idx, section.length - 1 - idx);
                    }
                    volumeDelta = -1;
                }

                // COW: clone the perSection array, swap in the new section, update mask + total.
                short[][] newPer = current.perSection.clone();
                newPer[sectionIdx] = newSection;
                long newMask = current.nonEmptyMask;
                if (newSection.length == 0) {
                    newMask &= ~(1L << sectionIdx);
                } else {
                    newMask |= (1L << sectionIdx);
                }
                // replace compares with equals, which ChunkEntry does not override, so the swap
                // succeeds only if the exact instance read above is still mapped.
                updated = new ChunkEntry(current.minY, newPer, newMask, current.totalCount + volumeDelta);
            } while (!REGISTRY.replace(key, current, updated));
            // Applied once, after the successful swap, so retried attempts never count twice.
            totalTracked.add(volumeDelta);
        } catch (Exception ex) {
            FallbackHandler.handleModuleFailure(MODULE, ENABLED, ex);
        }
    }

    // ── query ─────────────────────────────────────────────────────────────

    public static ChunkEntry getChunkEntry(int chunkX, int chunkZ) {
        // While disabled, every chunk looks untracked, the same as an unloaded one.
        if (!ENABLED.get() || !isConfigEnabled()) return null;
        return REGISTRY.get(chunkKey(chunkX, chunkZ));
    }

    /**
     * Return the tickable positions in this chunk as a single flat {@code short[]} copied from the
     * per-section storage.
     */
    public static short[] getTickablePositions(int chunkX, int chunkZ) {
        ChunkEntry entry = getChunkEntry(chunkX, chunkZ);
        if (entry == null) return null;
        // The shared zero-length array is returned when nothing is tracked. null means the chunk
        // is not tracked at all.
        if (entry.totalCount == 0) return EMPTY_SHORT;
        // Sections are copied in index order, each sorted. The codes hold only the in-section Y,
        // so the flat array does not say which section an entry came from.
        short[] out = new short[entry.totalCount];
        int p = 0;
        for (short[] sec : entry.perSection) {
            System.arraycopy(sec, 0, out, p, sec.length);
            p += sec.length;
        }
        return out;
    }

    public static long totalTrackedCount() { return totalTracked.sum(); }

    public static void clear() {
        // The two resets are separate steps, so a concurrent update may land between them.
        REGISTRY.clear();
        totalTracked.reset();
    }

    // ── predicates ────────────────────────────────────────────────────────

    static boolean isTickable(BlockState state) {
        // A null state is treated as not tickable; a block whose fluid random ticks (lava) is tickable.
        return state != null && !state.isAir()
                && (state.isRandomlyTicking() || state.getFluidState().isRandomlyTicking());
    }

    /** Feature flag read defensively; returns true if config is not yet loaded (default path). */
    private static boolean isConfigEnabled() {
        StateStreamConfig cfg = StateStreamMod.getConfig();
        // A missing config counts as enabled.
        return cfg == null || cfg.reactiveTickingEnabled;
    }
}
