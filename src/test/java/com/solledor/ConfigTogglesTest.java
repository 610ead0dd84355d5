/*
 * Boots with a statestream.toml that switches off the cache, update culling and reactive ticking
 * and turns on debug logging, while the stone-lever pairs file is still present. Checks that each
 * module then leaves vanilla behaviour alone, and that debug logging adds the cause to a failure
 * report.
 */
package com.solledor;

import static com.solledor.TestServer.at;
import static com.solledor.TestServer.run;
import static com.solledor.TestServer.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solledor.cache.BlockStateCache;
import com.solledor.culling.UpdateCuller;
import com.solledor.fallback.FallbackHandler;
import com.solledor.ticking.ReactiveTickRegistry;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Every module switched off in statestream.toml, debug logging on. */
class ConfigTogglesTest {

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        TestServer.boot(gameDir, String.join("\n",
                "jit_inlining_enabled = false",
                "update_culling_enabled = false",
                "reactive_ticking_enabled = false",
                "debug_logging = true"), TestServer.STONE_LEVER);
    }

    @Test
    void switchedOffModulesLeaveVanillaInPlace() {
        // A module switched off in the config is labelled "DISABLED (config)", a different label
        // from SELF-DISABLED.
        assertEquals(3, TestServer.count(run("statestream status"), "DISABLED (config)"));

        assertFalse(BlockStateCache.isAudited());
        // The cache is never filled, so looking up stone's state id gives 0.
        assertEquals(0L, BlockStateCache.get(Block.getId(Blocks.STONE.defaultBlockState())));

        // The pairs file exists, yet nothing is loaded while culling is off. Removing the stone
        // under the lever therefore reaches the lever, which breaks, and no update is counted.
        assertTrue(UpdateCuller.isEmpty());
        set(5, -63, 5, Blocks.LEVER);
        set(5, -64, 5, Blocks.AIR);
        assertEquals(Blocks.AIR, at(5, -63, 5).getBlock());
        assertEquals(0, UpdateCuller.suppressedUpdates.sum());

        // Reactive ticking keeps no chunk entry and tracks no wheat, yet vanilla random ticks
        // still grow the wheat to age 7.
        assertNull(ReactiveTickRegistry.getChunkEntry(0, 0));
        set(3, -63, 3, Blocks.WHEAT);
        assertEquals(0, ReactiveTickRegistry.totalTrackedCount());
        TestServer.tickFast();
        assertEquals(7, Blocks.WHEAT.getAge(at(3, -63, 3)));
    }

    @Test
    void debugLoggingLogsTheCauseOfAFailure() {
        // With debug_logging on, the failure report carries a "Cause:" line with the exception's
        // text. FallbackTest, run at default config, expects no such line.
        String log = TestServer.captureErr(() ->
                FallbackHandler.handleModuleFailure("Test module", new AtomicBoolean(true), new IllegalStateException("boom")));
        assertTrue(log.contains("Test module encountered an error and has been disabled"));
        assertTrue(log.contains("Cause:"));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
    }
}
