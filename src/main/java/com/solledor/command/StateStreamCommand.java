/*
 * Builds the /statestream command tree and lets operators inspect and change the static state of
 * the cache, culling and ticking modules while the server runs. register must be given the
 * server's dispatcher; every sub-command hangs off one root literal, so the permission check there
 * covers them all. enable and disable flip the shared AtomicBoolean flags that the modules read.
 * stats and status only read counters, flags and the loaded config. benchmark hands its work to a
 * separate thread and writes its results only to the server log.
 */
package com.solledor.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.solledor.StateStreamMod;
import com.solledor.cache.BlockStateCache;
import com.solledor.config.StateStreamConfig;
import com.solledor.culling.UpdateCuller;
import com.solledor.ticking.ReactiveTickRegistry;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers {@code /statestream} and its sub-commands on the server.
 *
 * <p>All sub-commands require the game-master permission.
 *
 * <pre>
 *  /statestream stats          — cache hit-rate and suppression totals
 *  /statestream status         — module enable/disable status
 *  /statestream benchmark &lt;N&gt; — time cache lookups over N iterations
 *  /statestream enable &lt;m&gt;    — enable a named module at runtime
 *  /statestream disable &lt;m&gt;   — disable a named module at runtime
 *  /statestream reload         — reload inert_pairs.json without restart
 * </pre>
 *
 * <p>Module names for enable/disable: {@code jit_cache}, {@code update_culler},
 * {@code reactive_ticking}.
 */
public final class StateStreamCommand {

    private StateStreamCommand() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Command");

    /** Canonical module names suggested for {@code /statestream enable|disable}. */
    private static final String[] MODULE_NAMES = {"jit_cache", "update_culler", "reactive_ticking"};

    /**
     * Filters by prefix against the lowercased text typed so far, so an empty argument suggests
     * all three names and "up" suggests only update_culler; aliases such as "cache" are accepted
     * by toggleModule but never suggested.
     */
    private static final SuggestionProvider<CommandSourceStack> MODULE_SUGGESTIONS =
            (ctx, builder) -> {
                final String remaining = builder.getRemainingLowerCase();
                for (final String name : MODULE_NAMES) {
                    if (name.startsWith(remaining)) {
                        builder.suggest(name);
                    }
                }
                return builder.buildFuture();
            };

    // -------------------------------------------------------------------------
    // Registration
    // -------------------------------------------------------------------------

    public static void register(final CommandDispatcher<CommandSourceStack> dispatcher) {
        // The requires on the root literal gates the whole subtree. The benchmark argument is
        // bounded to 1..10000 by Brigadier, so runBenchmark always gets at least one iteration.
        dispatcher.register(
            Commands.literal("statestream")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))

                .then(Commands.literal("stats")
                    .executes(StateStreamCommand::stats))

                .then(Commands.literal("status")
                    .executes(StateStreamCommand::status))

                .then(Commands.literal("reload")
                    .executes(StateStreamCommand::reload))

                .then(Commands.literal("enable")
                    .then(Commands.argument("module", StringArgumentType.word())
                        .suggests(MODULE_SUGGESTIONS)
                        .executes(ctx -> toggleModule(ctx, true))))

                .then(Commands.literal("disable")
                    .then(Commands.argument("module", StringArgumentType.word())
                        .suggests(MODULE_SUGGESTIONS)
                        .executes(ctx -> toggleModule(ctx, false))))

                .then(Commands.literal("benchmark")
                    .then(Commands.argument("ticks", IntegerArgumentType.integer(1, 10_000))
                        .executes(StateStreamCommand::benchmark)))
        );
    }

    // -------------------------------------------------------------------------
    // /statestream enable|disable <module>
    // -------------------------------------------------------------------------

    private static int toggleModule(final CommandContext<CommandSourceStack> ctx, final boolean enable) {
        // Lowercasing lets "JIT_CACHE" match the lowercase case labels below; word() arguments
        // cannot contain spaces.
        final String moduleName = StringArgumentType.getString(ctx, "module").toLowerCase();

        final AtomicBoolean flag;
        final String prettyName;

        // Each module accepts three aliases that resolve to the same flag; the default branch
        // returns before any flag is touched, so an unknown name changes nothing.
        switch (moduleName) {
            case "jit_cache", "blockstatecache", "cache" -> {
                flag = BlockStateCache.ENABLED;
                prettyName = "JIT BlockState Cache";
            }
            case "update_culler", "culler", "culling" -> {
                flag = UpdateCuller.ENABLED;
                prettyName = "Update Culler";
            }
            case "reactive_ticking", "ticking", "ticks" -> {
                flag = ReactiveTickRegistry.ENABLED;
                prettyName = "Reactive Ticking";
            }
            default -> {
                send(ctx, "§b[StateStream] §cUnknown module: " + moduleName
                                + " §7(valid: jit_cache, update_culler, reactive_ticking)");
                return 0;
            }
        }

        // Writes the same AtomicBoolean instance the module reads, so the change takes effect on
        // the next read without a restart; for the cache, get reports a miss while the flag is
        // false.
        flag.set(enable);

        send(ctx, "§b[StateStream] §f" + prettyName + ": "
                + (enable ? "§aENABLED" : "§cDISABLED")
                + " §7(runtime override; reverts to config on restart)");

        // Brigadier treats the returned int as the result count: 1 here for success, versus 0 for
        // an unknown module above.
        return 1;
    }

    // -------------------------------------------------------------------------
    // /statestream stats
    // -------------------------------------------------------------------------

    private static int stats(final CommandContext<CommandSourceStack> ctx) {
        final long hits   = BlockStateCache.cacheHits.sum();
        final long misses = BlockStateCache.cacheMisses.sum();
        final long total  = hits + misses;
        // The total > 0 guard avoids 0/0 before any lookup; for example 75 hits and 25 misses give
        // 75 * 100.0 / 100 = 75.0%. The two sums are read separately, so under concurrent lookups
        // they are not one consistent snapshot.
        final double pct  = total > 0 ? (hits * 100.0 / total) : 0.0;

        send(ctx, "§b[StateStream] §fStats:");
        send(ctx, String.format("  Cache hits:    %,d / %,d (%.1f%%)", hits, total, pct));
        send(ctx, String.format("  Cache misses:  %,d", misses));
        send(ctx, String.format("  Cache audited at startup: %s",
                BlockStateCache.isAudited() ? "§ayes" : "§7no"));
        send(ctx, String.format("  Updates suppressed this session: %,d",
                UpdateCuller.suppressedUpdates.sum()));
        send(ctx, String.format("  Reactive-tick positions tracked: %,d",
                ReactiveTickRegistry.totalTrackedCount()));
        return 1;
    }

    // -------------------------------------------------------------------------
    // /statestream status
    // -------------------------------------------------------------------------

    private static int status(final CommandContext<CommandSourceStack> ctx) {
        // The config is null until StateStreamMod.bootstrap runs; each check below then passes
        // false, so all three modules show as disabled by config.
        final StateStreamConfig cfg = StateStreamMod.getConfig();

        send(ctx, "§b[StateStream] §fModule status:");
        send(ctx, "  JIT BlockState Inlining:  "
                + moduleStatus(BlockStateCache.ENABLED.get(), cfg != null && cfg.jitInliningEnabled));
        send(ctx, "  Update Culling:           "
                + moduleStatus(UpdateCuller.ENABLED.get(), cfg != null && cfg.updateCullingEnabled));
        send(ctx, "  Reactive Block Ticking:   "
                + moduleStatus(ReactiveTickRegistry.ENABLED.get(), cfg != null && cfg.reactiveTickingEnabled));
        return 1;
    }

    /**
     * Config takes precedence over the runtime flag: runtime true with config false prints
     * "DISABLED (config)", and only config true with runtime true prints ACTIVE.
     */
    private static String moduleStatus(final boolean runtimeEnabled, final boolean configEnabled) {
        if (!configEnabled) return "§7DISABLED (config)";
        if (!runtimeEnabled) return "§cSELF-DISABLED (error or runtime toggle — vanilla restored)";
        return "§aACTIVE";
    }

    // -------------------------------------------------------------------------
    // /statestream reload
    // -------------------------------------------------------------------------

    private static int reload(final CommandContext<CommandSourceStack> ctx) {
        // Any exception from the reload is caught, its message is sent to the caller and the full
        // stack goes to the log; the command still returns 1 in both cases.
        try {
            UpdateCuller.loadInertPairs();
            send(ctx, "§b[StateStream] §ainert_pairs.json reloaded.");
        } catch (Exception ex) {
            send(ctx, "§b[StateStream] §cReload failed: " + ex.getMessage());
            LOGGER.warn("[StateStream] Reload failed", ex);
        }
        return 1;
    }

    // -------------------------------------------------------------------------
    // /statestream benchmark <ticks>
    // -------------------------------------------------------------------------

    /**
     * Runs a micro-benchmark timing {@link BlockStateCache#get(int)} over
     * every registered block state, repeated {@code ticks} times.
     *
     * <p>The benchmark runs on a background thread to avoid
     * blocking the game loop, and writes results to the server log
     * rather than the command source.
     */
    private static int benchmark(final CommandContext<CommandSourceStack> ctx) {
        final int ticks = IntegerArgumentType.getInteger(ctx, "ticks");

        send(ctx, "§b[StateStream] §fBenchmarking " + ticks + " ticks — see server log for results.");

        // Spawn a background daemon so we never block the game thread.
        final Thread t = new Thread(() -> runBenchmark(ticks), "StateStream-Benchmark");
        // A daemon thread will not keep the JVM alive if the server shuts down mid-run. The
        // command returns right away, before any timing is done.
        t.setDaemon(true);
        t.start();

        return 1;
    }

    private static void runBenchmark(final int ticks) {
        LOGGER.info("[StateStream] === BENCHMARK START ({} ticks) ===", ticks);

        // Every get call below updates the same hit and miss counters that /statestream stats
        // reports, so a benchmark run inflates those numbers. If the cache is disabled or
        // unpopulated, each lookup takes the miss path, and that is what gets timed.
        final int stateCount = Block.BLOCK_STATE_REGISTRY.size();
        final long[] timings = new long[ticks];

        for (int i = 0; i < ticks; i++) {
            final long start = System.nanoTime();

            for (int id = 0; id < stateCount; id++) {
                // Hot-path cache lookup
                BlockStateCache.get(id);
            }

            // Each entry holds the nanoseconds for one full sweep over every state id.
            timings[i] = System.nanoTime() - start;
        }

        long total = 0L;
        long max = 0L;
        long min = Long.MAX_VALUE;
        for (final long t : timings) {
            total += t;
            if (t > max) max = t;
            if (t < min) min = t;
        }
        // ticks is at least 1, so this never divides by zero; the integer division truncates, so a
        // total of 10 ns over 3 ticks gives an average of 3.
        final long avg = total / ticks;

        // Nanoseconds are divided by 1,000 for microseconds and by 1,000,000 for milliseconds,
        // truncating; an average of 2,345,678 ns logs as 2345 µs.
        LOGGER.info("[StateStream] avg: {} \u00b5s  min: {} \u00b5s  max: {} \u00b5s  total: {} ms",
                avg / 1_000, min / 1_000, max / 1_000, total / 1_000_000);
        LOGGER.info("[StateStream] === BENCHMARK END ===");
    }

    // -------------------------------------------------------------------------
    // Util
    // -------------------------------------------------------------------------

    private static void send(final CommandContext<CommandSourceStack> ctx, final String msg) {
        // The false argument keeps the feedback from being broadcast to other operators; the
        // Component is built only when the supplier is called.
        ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
    }
}
