/*
 * Drives the /statestream sub-commands through TestServer.run, which sends a console line at a
 * permission level and joins what the source is sent, with colour codes stripped. The server boots
 * once for the class with default config and no pairs file, so all tests share its module flags,
 * cache and counters. A test that disables or invalidates something puts it back before it ends,
 * because the other tests count ACTIVE modules and expect cache hits above zero.
 */
package com.solledor;

import static com.solledor.TestServer.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solledor.cache.BlockStateCache;
import com.solledor.culling.UpdateCuller;
import com.solledor.ticking.ReactiveTickRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /statestream sub-commands, through the dispatcher that the server builds and the mod fills. */
class CommandsTest {

    @BeforeAll
    static void boot(@TempDir Path gameDir) {
        TestServer.boot(gameDir, null, null);
    }

    @Test
    void statsShowsCountersAndZeroPercentWithoutLookups() {
        String stats = run("statestream stats");
        assertTrue(stats.contains("Cache misses:"));
        assertTrue(stats.contains("Cache audited at startup: yes"));
        assertTrue(stats.contains("Updates suppressed this session: 0"));
        assertTrue(stats.contains("Reactive-tick positions tracked: 0"));
        // After boot the hit count must be at least 1, may carry thousands separators, and the
        // share has one decimal, as in "Cache hits:    12,345 / 20,000 (61.7%)".
        assertTrue(stats.matches("(?s).*Cache hits: +[1-9][\\d,]* / [\\d,]+ \\(\\d+\\.\\d%\\).*"));

        // With the cache invalidated, zero lookups show as 0.0% rather than failing on a division
        // by zero, and the audit flag drops to no. The populate call afterwards refills the cache
        // for the other tests.
        BlockStateCache.invalidate();
        stats = run("statestream stats");
        assertTrue(stats.contains("Cache hits:    0 / 0 (0.0%)"));
        assertTrue(stats.contains("Cache audited at startup: no"));
        BlockStateCache.populate();
    }

    @Test
    void enableDisableTakesNamesAndAliasesAndShowsInStatus() throws Exception {
        // All three modules start ACTIVE, so after each disable exactly one module shows as
        // SELF-DISABLED, because the previous loop pass re-enabled its module.
        assertEquals(3, TestServer.count(run("statestream status"), "ACTIVE"));
        // Each row holds the name used to disable a module and a differently cased alias used to
        // enable it again, in the same order as the flags below.
        String[][] names = {{"jit_cache", "Cache"}, {"culling", "CULLER"}, {"ticks", "Reactive_Ticking"}};
        AtomicBoolean[] flags = {BlockStateCache.ENABLED, UpdateCuller.ENABLED, ReactiveTickRegistry.ENABLED};
        for (int i = 0; i < 3; i++) {
            assertTrue(run("statestream disable " + names[i][0]).contains("DISABLED"));
            assertFalse(flags[i].get());
            assertEquals(1, TestServer.count(run("statestream status"), "SELF-DISABLED"));
            run("statestream enable " + names[i][1]);
            assertTrue(flags[i].get());
        }
        List<String> out = new ArrayList<>();
        // A source of its own is built here so the dispatcher's return value can be seen. An
        // unknown module returns 0 and reports through the output instead of throwing.
        CommandSourceStack operator = new CommandSourceStack(new PermissionSet(4), out::add);
        assertEquals(0, TestServer.server.getDispatcher().execute("statestream enable nonsense", operator));
        assertTrue(out.get(0).contains("Unknown module: nonsense"));

        // A line ending in a tab comes back as the completions of its last word, as these
        // assertions expect. "u" gives the one module name that starts with it, and an empty word
        // gives all three canonical names, not the aliases.
        assertEquals("update_culler", run("statestream disable u\t"));
        assertEquals("jit_cache reactive_ticking update_culler", run("statestream enable \t"));
    }

    @Test
    void commandsNeedGameMasterPermission() {
        // At level 1 the source fails the statestream node's requirement, so the line fails as an
        // unknown command and not with a permission message.
        assertTrue(run("statestream stats", 1).startsWith("Unknown or incomplete command"));
    }

    @Test
    void reloadReadsPairsWrittenWhileRunningAndLogsUnreadableFile() throws Exception {
        // Boot wrote no pairs file, so stone is not a source until the file written here is read
        // by reload.
        assertFalse(UpdateCuller.couldSuppressSource(Blocks.STONE));
        TestServer.write("statestream/inert_pairs.json", TestServer.STONE_LEVER);
        assertTrue(run("statestream reload").contains("inert_pairs.json reloaded."));
        assertTrue(UpdateCuller.couldSuppressSource(Blocks.STONE));

        Path pairs = TestServer.configDir.resolve("statestream/inert_pairs.json");
        // Replacing the file with a directory makes the read fail. Reload still answers
        // "reloaded.", logs the failure and leaves the culler empty, so the pair loaded just
        // before is dropped.
        Files.delete(pairs);
        Files.createDirectory(pairs);
        String[] out = new String[1];
        String log = TestServer.captureErr(() -> out[0] = run("statestream reload"));
        assertTrue(out[0].contains("reloaded."));
        assertTrue(log.contains("Failed to load inert_pairs.json"));
        assertTrue(UpdateCuller.isEmpty());
    }

    @Test
    void benchmarkLogsResultsFromBackgroundThread() {
        String[] out = new String[1];
        String log = TestServer.captureErr(() -> {
            // The command answers at once and the work runs on a thread named
            // StateStream-Benchmark. The test joins every thread of that name inside captureErr,
            // so the lines that thread logs are captured.
            out[0] = run("statestream benchmark 3");
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("StateStream-Benchmark")) {
                    try {
                        thread.join();
                    } catch (InterruptedException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        });
        assertTrue(out[0].contains("Benchmarking 3 ticks"));
        assertTrue(log.contains("[StateStream-Benchmark] INFO StateStream/Command - [StateStream] === BENCHMARK START (3 ticks) ==="));
        assertTrue(log.matches("(?s).*avg: \\d+ µs  min: \\d+ µs  max: \\d+ µs  total: \\d+ ms.*BENCHMARK END.*"));
        // 0 fails the benchmark argument's minimum of 1 while the line is parsed, so the command
        // never runs and the parse error is the whole output.
        assertEquals("Integer must not be less than 1, found 0", run("statestream benchmark 0"));
    }
}
