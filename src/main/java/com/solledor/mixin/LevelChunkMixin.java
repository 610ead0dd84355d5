package com.solledor.mixin;

import com.solledor.ticking.ReactiveTickRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FluidState;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts {@link LevelChunk} lifecycle and random-tick dispatch to feed
 * and use the {@link ReactiveTickRegistry}.
 *
 * <h3>Injection points</h3>
 * <ol>
 *   <li><b>{@code setLoaded(boolean)→RETURN}</b> — calls
 *       {@link ReactiveTickRegistry#onChunkLoad} when the chunk is set
 *       loaded, and {@link ReactiveTickRegistry#onChunkUnload} when it is
 *       set unloaded.</li>
 *   <li><b>{@code randomlyTick(ServerLevel)→HEAD}</b> (CANCELLABLE) — replaces
 *       vanilla's random tick with a lookup over the registered tickable
 *       positions. Cancels vanilla only if the chunk has a registry entry
 *       ({@link ReactiveTickRegistry#getChunkEntry(int, int)} returns
 *       non-null); otherwise vanilla runs.</li>
 * </ol>
 */
@Mixin(value = LevelChunk.class, priority = 900)
public abstract class LevelChunkMixin {

    // ---- Chunk lifecycle ----

    /**
     * Registers or removes the chunk from {@link ReactiveTickRegistry} when the
     * loaded state changes.
     *
     * <p>Failure on load: catches exception, disables {@code ReactiveTickRegistry} globally
     * for this session — vanilla {@code randomlyTick} continues unchanged.
     *
     * @param loaded {@code true} when the chunk is loaded; {@code false} when
     *               it is unloaded
     */
    @Inject(method = "setLoaded(Z)V", at = @At("RETURN"), require = 0)
    private void statestream$onSetLoaded(boolean loaded, CallbackInfo ci) {
        // Both branches run whatever ENABLED holds; only a failed load disables the registry.
        LevelChunk self = (LevelChunk) (Object) this;
        if (loaded) {
            try {
                ReactiveTickRegistry.onChunkLoad(self);
            } catch (Exception ex) {
                LoggerFactory.getLogger("StateStream/Mixin")
                        .warn("[StateStream] LevelChunkMixin.onSetLoaded error — registry not populated", ex);
                ReactiveTickRegistry.ENABLED.set(false);
            }
        } else {
            ReactiveTickRegistry.onChunkUnload(self.getPos().x(), self.getPos().z());
        }
    }

    // ---- Reactive random tick ----

    /**
     * Replaces vanilla's random tick with an iteration over only the
     * pre-computed tickable positions of this chunk's non-empty sections.
     *
     * <p>For each non-empty section, {@code randomTickSpeed} times:
     * {@code nextInt(4096)}; if the pick falls within the registered positions,
     * that position's block and fluid are ticked.
     *
     * <p>Cancels vanilla (via {@code CallbackInfo.cancel()}) only when the chunk
     * has a valid registry entry ({@link ReactiveTickRegistry#getChunkEntry} non-null).
     * Returns without cancelling otherwise, allowing vanilla to run. Vanilla always runs
     * when {@code ReactiveTickRegistry.ENABLED} is false.
     *
     * <p>Failure: catches any exception, disables registry globally for this
     * session, and returns without cancelling, so vanilla handles the tick.
     *
     * @param level the server level currently ticking this chunk
     */
    @Inject(
            method = "randomlyTick(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0   // Non-fatal if method signature changes
    )
    private void statestream$randomlyTick(ServerLevel level, CallbackInfo ci) {
        // Fast-path: registry not operational → vanilla handles it
        if (!ReactiveTickRegistry.ENABLED.get()) {
            return;
        }

        try {
            LevelChunk self = (LevelChunk) (Object) this;

            // Entry retrieval: null → fall back to vanilla (not yet registered)
            ReactiveTickRegistry.ChunkEntry entry =
                    ReactiveTickRegistry.getChunkEntry(self.getPos().x(), self.getPos().z());
            // A chunk without an entry keeps the full vanilla random tick.
            if (entry == null) {
                return; // vanilla handles it
            }

            // randomTickSpeed read from the game rule
            int randomTickSpeed = level.getGameRules().get(GameRules.RANDOM_TICK_SPEED);
            // A registered chunk is still cancelled here, so vanilla does not tick it either when
            // the speed is zero or it holds no tickable positions.
            if (randomTickSpeed <= 0 || entry.totalCount == 0) {
                // We are intercepting, but nothing to do.
                ci.cancel();
                return;
            }

            RandomSource random = level.getRandom();
            LevelChunkSection[] sections = self.getSections();
            int minY = entry.minY;
            long mask = entry.nonEmptyMask;

            int chunkX = self.getPos().x();
            int chunkZ = self.getPos().z();

            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();

            // Outer ordering: for section { for i < randomTickSpeed { nextInt(4096); tick } }
            // Sections are visited via the set bits of the non-empty mask.
            while (mask != 0) {
                // Takes the lowest set bit, then the next line clears it: mask 0b10100 gives
                // section 2, then 0b10000 gives section 4. Bits come out in ascending order, so
                // once one is past the array every later one is too, which is why the guard below
                // breaks rather than continues.
                int sectionIdx = Long.numberOfTrailingZeros(mask);
                mask &= mask - 1;

                // Guard against a mask bit beyond the section array.
                if (sectionIdx >= sections.length) break;

                LevelChunkSection section = sections[sectionIdx];
                if (section == null) continue;

                short[] tickables = entry.perSection[sectionIdx];
                int registrySize = tickables.length;
                if (registrySize == 0) continue;

                // With minY -64, section 5 starts at -64 + 80 = 16.
                int sectionBottomY = minY + (sectionIdx << 4);

                for (int i = 0; i < randomTickSpeed; i++) {
                    // Drawing from 4096, the block count of a 16x16x16 section, rather than from
                    // registrySize gives each registered position a 1 in 4096 chance per draw, as
                    // when a whole section is sampled. With 3 draws and 40 positions, about 3 * 40
                    // / 4096 ≈ 0.03 ticks per section per call.
                    int pick = random.nextInt(4096);
                    // Picks beyond the registered positions tick nothing.
                    if (pick >= registrySize) continue;

                    short encoded = tickables[pick];
                    int lx = ReactiveTickRegistry.decodeX(encoded);
                    int lz = ReactiveTickRegistry.decodeZ(encoded);
                    int ly = ReactiveTickRegistry.decodeLocalY(encoded);

                    // OR works because chunkX << 4 has its low four bits clear, negative chunks
                    // included, as long as lx stays in 0..15: chunkX -2, lx 3 gives -32 | 3 = -29.
                    int worldX = (chunkX << 4) | lx;
                    int worldY = sectionBottomY + ly;
                    int worldZ = (chunkZ << 4) | lz;

                    // Reuse mpos across ticks
                    mpos.set(worldX, worldY, worldZ);

                    BlockState state = self.getBlockState(mpos);
                    // mpos is overwritten by the next draw, so the block and its fluid get a copy.
                    BlockPos pos = mpos.immutable();
                    // Defensive check in case the registry is out of date.
                    if (state.isRandomlyTicking()) {
                        state.randomTick(level, pos, random);
                    }
                    // As in vanilla, the block's fluid (lava) gets a random tick of its own.
                    FluidState fluid = state.getFluidState();
                    if (fluid.isRandomlyTicking()) {
                        fluid.randomTick(level, pos, random);
                    }
                }
            }

            // Cancel vanilla
            ci.cancel();
        } catch (Exception ex) {
            LoggerFactory.getLogger("StateStream/Mixin")
                    .warn("[StateStream] LevelChunkMixin.randomlyTick error — falling back to vanilla", ex);
            // Positions ticked before the failure are not undone, and without a cancel vanilla
            // then runs its own random tick for this chunk.
            ReactiveTickRegistry.ENABLED.set(false);
            // Do NOT cancel: vanilla handles this tick.
        }
    }
}
