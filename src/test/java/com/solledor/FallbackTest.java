/*
 * Checks that a module failing inside the running server switches itself off while the other
 * modules and vanilla ticking carry on. Also pins down FallbackHandler's rules: the flag picks the
 * fast or vanilla path, an Exception from the fast path clears the flag and returns the vanilla
 * result in the same call, and an Error passes through with the flag left set.
 */
package com.solledor;

import static com.solledor.TestServer.at;
import static com.solledor.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solledor.fallback.FallbackHandler;
import com.solledor.ticking.ReactiveTickRegistry;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A failing module disables itself and vanilla goes on. */
class FallbackTest {

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        TestServer.boot(gameDir, null, null);
    }

    @Test
    void unreadableChunkDisablesOnlyTickingAndVanillaTicks() {
        ServerLevel level = TestServer.server.overworld();
        // The anonymous chunk throws when its sections are read, which happens when reactive
        // ticking indexes a loaded chunk. The error is caught and logged, and the load goes on. At
        // default config the report has no "Cause:" line.
        String log = TestServer.captureErr(() -> level.loadChunk(new LevelChunk(new ChunkPos(7, 7), -64, 24) {
            @Override
            public LevelChunkSection[] getSections() {
                throw new IllegalStateException("unreadable");
            }
        }));
        assertTrue(log.contains("ReactiveTickRegistry encountered an error and has been disabled"));
        assertFalse(log.contains("Cause:"));
        String status = run("statestream status");
        assertTrue(status.contains("Reactive Block Ticking:   SELF-DISABLED"));
        // Only reactive ticking is switched off, so the cache and culling remain ACTIVE.
        assertEquals(2, TestServer.count(status, "ACTIVE"));

        // With reactive ticking off, wheat placed now still grows to age 7 under vanilla random
        // ticks.
        TestServer.set(3, -63, 3, Blocks.WHEAT);
        TestServer.tickFast();
        assertEquals(7, Blocks.WHEAT.getAge(at(3, -63, 3)));
    }

    @Test
    void runWithFallbackRules() {
        // A false flag means only the vanilla supplier or runnable runs. "fast" never appears in
        // the list.
        AtomicBoolean flag = new AtomicBoolean(false);
        List<String> ran = new ArrayList<>();
        assertEquals("vanilla", FallbackHandler.runWithFallback("M", flag, () -> "fast", () -> "vanilla"));
        FallbackHandler.runWithFallbackVoid("M", flag, () -> ran.add("fast"), () -> ran.add("vanilla"));
        assertEquals(List.of("vanilla"), ran);

        flag.set(true);
        assertEquals("fast", FallbackHandler.runWithFallback("M", flag, () -> "fast", () -> "vanilla"));
        // The fast supplier throws, so the same call returns the vanilla value and the flag is
        // cleared.
        assertEquals("vanilla", FallbackHandler.runWithFallback("M", flag, () -> {
            throw new IllegalStateException("fails");
        }, () -> "vanilla"));
        assertFalse(flag.get());

        flag.set(true);
        // The void form behaves the same: the vanilla runnable runs once and the flag is cleared.
        FallbackHandler.runWithFallbackVoid("M", flag, () -> {
            throw new IllegalStateException("fails");
        }, () -> ran.add("vanilla again"));
        assertEquals(List.of("vanilla", "vanilla again"), ran);
        assertFalse(flag.get());

        flag.set(true);
        // An AssertionError is an Error, not an Exception. Both forms rethrow it, the flag stays
        // true, and the vanilla runnable never runs, so the list still holds two entries.
        assertThrows(AssertionError.class, () -> FallbackHandler.runWithFallback("M", flag, () -> {
            throw new AssertionError("an Error");
        }, () -> "vanilla"));
        assertThrows(AssertionError.class, () -> FallbackHandler.runWithFallbackVoid("M", flag, () -> {
            throw new AssertionError("an Error");
        }, () -> ran.add("not run")));
        assertTrue(flag.get());
        assertEquals(2, ran.size());
    }
}
