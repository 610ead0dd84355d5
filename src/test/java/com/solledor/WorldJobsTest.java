package com.solledor;

import static com.solledor.TestServer.at;
import static com.solledor.TestServer.set;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solledor.cache.BlockStateCache;
import com.solledor.culling.UpdateCuller;
import com.solledor.ticking.ReactiveTickRegistry;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cache, culling and reactive ticking in the running world, reached only through the mixins. */
class WorldJobsTest {

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        TestServer.boot(gameDir, null, TestServer.STONE_LEVER);
    }

    @Test
    void cacheAnswersRegisteredStatesAndVanillaAnswersWhenDisabled() {
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockState glowstone = Blocks.GLOWSTONE.defaultBlockState();
        for (boolean enabled : new boolean[] {true, false}) {
            BlockStateCache.ENABLED.set(enabled);
            long hits = BlockStateCache.cacheHits.sum();
            assertTrue(stone.isSolid());
            assertFalse(air.isSolid());
            assertTrue(air.isAir());
            assertFalse(stone.isAir());
            assertEquals(15, glowstone.getLightEmission());
            assertEquals(0, stone.getLightEmission());
            assertEquals(enabled ? hits + 6 : hits, BlockStateCache.cacheHits.sum());
        }
        BlockStateCache.ENABLED.set(true);
    }

    @Test
    void updateFromInertSourceIsCancelledOthersGoThrough() {
        set(8, -63, 8, Blocks.LEVER);
        long suppressed = UpdateCuller.suppressedUpdates.sum();
        set(8, -64, 8, Blocks.AIR);              // stone under the lever goes: cancelled
        assertEquals(suppressed + 1, UpdateCuller.suppressedUpdates.sum());
        assertEquals(Blocks.LEVER, at(8, -63, 8).getBlock());

        set(8, -64, 8, Blocks.GLOWSTONE);
        set(8, -64, 8, Blocks.AIR);              // glowstone goes: the lever sees it and breaks
        assertEquals(suppressed + 1, UpdateCuller.suppressedUpdates.sum());
        assertEquals(Blocks.AIR, at(8, -63, 8).getBlock());
    }

    @Test
    void pairsFileRules() {
        Identifier stone = Identifier.parse("minecraft:stone");
        Identifier glowstone = Identifier.parse("minecraft:glowstone");
        // An invalid id is skipped; the valid pair beside it loads.
        TestServer.write("statestream/inert_pairs.json", "{\"pairs\":[{\"source\":\"minecraft:stone\",\"receiver\":\"Not Valid\"},"
                + "{\"source\":\"minecraft:stone\",\"receiver\":\"minecraft:glowstone\"}]}");
        UpdateCuller.loadInertPairs();
        assertTrue(UpdateCuller.shouldSuppress(stone, glowstone));
        // Malformed JSON (unclosed object) goes through the fallback scanner.
        TestServer.write("statestream/inert_pairs.json", "{\"pairs\":[{\"source\":\"minecraft:glowstone\",\"receiver\":\"minecraft:stone\"}]");
        UpdateCuller.loadInertPairs();
        assertTrue(UpdateCuller.shouldSuppress(glowstone, stone));
        assertFalse(UpdateCuller.shouldSuppress(stone, glowstone));
        TestServer.write("statestream/inert_pairs.json", TestServer.STONE_LEVER);
        UpdateCuller.loadInertPairs();
    }

    @Test
    void tickIndexFollowsChunksAndBlocksAndRandomTicksOnlyIndexedPositions() {
        ServerLevel level = TestServer.server.overworld();
        long tracked = ReactiveTickRegistry.totalTrackedCount();

        // Chunk load indexes its ticking blocks; negative coordinates, a section below y=0.
        LevelChunk chunk = new LevelChunk(new ChunkPos(-3, -3), -64, 24);
        chunk.setBlockState(new BlockPos(-40, -20, -40), Blocks.WHEAT.defaultBlockState());
        level.loadChunk(chunk);
        assertArrayEquals(new short[] {ReactiveTickRegistry.encodePos(8, 8, 12)}, ReactiveTickRegistry.getTickablePositions(-3, -3));

        // setBlock adds and removes positions.
        set(-33, -1, -48, Blocks.WHEAT);
        assertEquals(tracked + 2, ReactiveTickRegistry.totalTrackedCount());
        set(-40, -20, -40, Blocks.STONE);
        assertArrayEquals(new short[] {ReactiveTickRegistry.encodePos(15, 0, 15)}, ReactiveTickRegistry.getTickablePositions(-3, -3));

        // Unloading drops the chunk.
        level.unloadChunk(new ChunkPos(-3, -3));
        assertNull(ReactiveTickRegistry.getChunkEntry(-3, -3));
        assertEquals(tracked, ReactiveTickRegistry.totalTrackedCount());

        // Wheat put in without setBlock is not indexed, so not ticked; wheat set with setBlock grows.
        BlockPos hidden = new BlockPos(-9, -63, 3);
        level.getChunkAt(hidden).setBlockState(hidden, Blocks.WHEAT.defaultBlockState());
        set(-12, -63, 3, Blocks.WHEAT);
        // Lava's block does not random tick, its fluid does: it is indexed, and sets fire above.
        set(3, -63, -7, Blocks.LAVA);
        // Wheat under a floating lever breaks it in a nested setBlock, and is still indexed.
        set(6, -62, 6, Blocks.LEVER);
        set(6, -63, 6, Blocks.WHEAT);
        assertEquals(Blocks.AIR, at(6, -62, 6).getBlock());
        assertEquals(tracked + 3, ReactiveTickRegistry.totalTrackedCount());
        TestServer.tickFast();
        assertEquals(Blocks.FIRE, at(3, -62, -7).getBlock());
        assertEquals(7, Blocks.WHEAT.getAge(at(6, -63, 6)));
        assertEquals(0, Blocks.WHEAT.getAge(level.getBlockState(hidden)));
        assertEquals(7, Blocks.WHEAT.getAge(at(-12, -63, 3)));
        assertEquals(tracked + 1, ReactiveTickRegistry.totalTrackedCount());
    }
}
