/*
 * Starts the mod when Fabric loads it: it publishes the config directory as the system property
 * "statestream.config.dir", loads the config, hands it to StateStreamMod.bootstrap and logs which
 * modules are on. The property is set before the config is loaded. It then registers two
 * callbacks: one at server start that builds the block-state cache and loads the inert pairs, and
 * one that registers the commands.
 */
package com.solledor.fabric;

import com.solledor.StateStreamMod;
import com.solledor.cache.BlockStateCache;
import com.solledor.command.StateStreamCommand;
import com.solledor.config.StateStreamConfig;
import com.solledor.culling.UpdateCuller;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric mod entrypoint for StateStream.
 *
 * <p>
 * Implements {@link ModInitializer} so the Fabric loader calls
 * {@link #onInitialize()} during mod initialization.
 * Registers server lifecycle events and commands via Fabric's callback API.
 */
public final class StateStreamFabric implements ModInitializer {
    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream");

    @Override
    public void onInitialize() {
        // Expose the config directory to the rest of the mod
        try {
            // Any failure here is swallowed, so initialization goes on with the property left
            // unset.
            System.setProperty("statestream.config.dir", FabricLoader.getInstance().getConfigDir().toString());
        } catch (Throwable t) {
            // ignored
        }
        
        LOGGER.info("[StateStream] Initializing StateStream v{} (Fabric)", getVersion());

        // Load config
        StateStreamConfig config = StateStreamConfig.load();
        StateStreamMod.bootstrap(config);
        // The summary reads the config back from StateStreamMod rather than using the local
        // variable, so it reports what bootstrap stored; a null config logs nothing.
        logConfigSummary();

        // Populate the JIT block-state cache and load inert pairs when the server starts.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // The config is read again when the server starts, not captured from onInitialize. A
            // null config skips both modules, and each flag gates its own module independently.
            StateStreamConfig cfg = StateStreamMod.getConfig();
            if (cfg != null && cfg.jitInliningEnabled) {
                BlockStateCache.populate();
            }
            if (cfg != null && cfg.updateCullingEnabled) {
                UpdateCuller.loadInertPairs();
            }
            LOGGER.info("[StateStream] Server starting — all enabled modules operational.");
        });

        // Register commands
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> {
                    // This runs each time Fabric fires the registration event, so the commands are
                    // added to every dispatcher it supplies.
                    StateStreamCommand.register(dispatcher);
                    LOGGER.info("[StateStream] Commands registered.");
                });
    }

    /**
     * Returns "unknown" when no mod container has the id "statestream" or when the lookup throws.
     */
    private static String getVersion() {
        try {
            return FabricLoader.getInstance()
                    .getModContainer("statestream")
                    .map(c -> c.getMetadata().getVersion().getFriendlyString())
                    .orElse("unknown");
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private void logConfigSummary() {
        StateStreamConfig cfg = StateStreamMod.getConfig();
        if (cfg == null)
            return;
        LOGGER.info("[StateStream] Config loaded:");
        LOGGER.info("  JIT BlockState Inlining:  {}", cfg.jitInliningEnabled ? "ON" : "OFF");
        LOGGER.info("  Update Culling:            {}", cfg.updateCullingEnabled ? "ON" : "OFF");
        LOGGER.info("  Reactive Block Ticking:   {}", cfg.reactiveTickingEnabled ? "ON" : "OFF");
        LOGGER.info("  Debug logging:             {}", cfg.debugLogging ? "ON" : "OFF");
    }
}
