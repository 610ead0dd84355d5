/*
 * Boots once with default config and the stone-lever pairs file, then checks start-up effects.
 * These are a written default toml, logged config and version lines, active modules, an audited
 * cache and loaded pairs. It then reaches each mixin through plain world calls: each check reads a
 * counter or value before one action and expects it to move by exactly one.
 */
package com.solledor;

import static com.solledor.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solledor.cache.BlockStateCache;
import com.solledor.cache.BlockStateIdHolder;
import com.solledor.culling.UpdateCuller;
import com.solledor.ticking.ReactiveTickRegistry;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod starts with the server, and all four mixins apply. */
class ServerStartTest {

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        TestServer.boot(gameDir, null, TestServer.STONE_LEVER);
    }

    @Test
    void startLoadsConfigRegistersCommandFillsCacheAndLoadsPairs() {
        assertTrue(Files.exists(TestServer.configDir.resolve("statestream.toml")));
        assertNotNull(StateStreamMod.getConfig());
        assertTrue(TestServer.bootLog.contains("Config loaded:"));
        // The version number in this line is the one the mod logs at start-up.
        assertTrue(TestServer.bootLog.contains("Initializing StateStream v1.0.0"));
        assertTrue(run("statestream status").contains("Reactive Block Ticking:   ACTIVE"));
        assertTrue(BlockStateCache.isAudited());
        assertFalse(UpdateCuller.isEmpty());
        assertTrue(UpdateCuller.couldSuppressSource(Blocks.STONE));
    }

    @Test
    void allFourMixinsApply() {
        BlockState glowstone = Blocks.GLOWSTONE.defaultBlockState();
        // BlockStateBaseMixin
        assertEquals(Block.getId(glowstone), ((BlockStateIdHolder) glowstone).statestream$getCachedStateId());
        // BlockStateMixin
        long hits = BlockStateCache.cacheHits.sum();
        // Glowstone's light level goes through the cache, adding exactly one hit.
        assertEquals(15, glowstone.getLightEmission());
        assertEquals(hits + 1, BlockStateCache.cacheHits.sum());
        // LevelChunkMixin
        assertNotNull(ReactiveTickRegistry.getChunkEntry(0, 0));
        // LevelMixin.setBlock
        long tracked = ReactiveTickRegistry.totalTrackedCount();
        // Placing wheat with setBlock adds exactly one tracked position.
        TestServer.set(4, -63, 4, Blocks.WHEAT);
        assertEquals(tracked + 1, ReactiveTickRegistry.totalTrackedCount());
        // LevelMixin.neighborChanged
        long suppressed = UpdateCuller.suppressedUpdates.sum();
        TestServer.set(6, -63, 6, Blocks.LEVER);
        // neighborChanged is called directly with stone as the source at a lever. Stone and lever
        // are the loaded pair, so the update is counted as suppressed.
        TestServer.server.overworld().neighborChanged(new BlockPos(6, -63, 6), Blocks.STONE, null);
        assertEquals(suppressed + 1, UpdateCuller.suppressedUpdates.sum());
    }
}
