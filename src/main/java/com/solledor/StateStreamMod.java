package com.solledor;

import com.solledor.config.StateStreamConfig;

/**
 * Static holder for the StateStream config that other subsystems consult
 * at runtime.
 */
public final class StateStreamMod {

    public static final String MOD_ID = "statestream";

    /** Singleton config; set once via {@link #bootstrap}, read-only thereafter. */
    private static volatile StateStreamConfig config;

    private StateStreamMod() {}

    /**
     * Returns the loaded config, or {@code null} if {@link #bootstrap} has
     * not been called yet.
     */
    public static StateStreamConfig getConfig() {
        // Callers must handle null. The cache treats a null config as enabled, while the status
        // command reports it as disabled.
        return config;
    }

    /**
     * Stores the loaded config.
     * Only the first call takes effect; subsequent calls are ignored.
     */
    public static void bootstrap(StateStreamConfig cfg) {
        // The first non-null config wins. Passing null leaves the field unset, so a later call can
        // still store one.
        if (config == null) config = cfg;
    }
}
