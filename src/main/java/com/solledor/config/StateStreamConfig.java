/*
 * Reads a flat key/value TOML file into an immutable settings object, writing a default file first
 * when none exists. load() picks the path, then either writes defaults and returns the builder's
 * initial values, or fills the builder from the file line by line. A read failure happens before
 * any assignment, so every setting stays at its default.
 */
package com.solledor.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and exposes StateStream mod configuration from {@code config/statestream.toml}.
 * All optimizations are independently toggleable.
 *
 * <p>Minimal TOML parser — reads the file as a flat key-value list, supporting
 * only the types used by this mod.
 */
public final class StateStreamConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Config");

    /**
     * Copied once from the builder in the constructor; an instance never changes after load()
     * returns it.
     */
    public final boolean jitInliningEnabled;
    public final boolean updateCullingEnabled;
    public final boolean reactiveTickingEnabled;
    public final boolean debugLogging;
    /**
     * Holds the raw text from the file with one pair of enclosing quotes removed; it is not
     * resolved to a path here.
     */
    public final String inertPairsFile;

    private StateStreamConfig(Builder b) {
        this.jitInliningEnabled    = b.jitInliningEnabled;
        this.updateCullingEnabled  = b.updateCullingEnabled;
        this.reactiveTickingEnabled = b.reactiveTickingEnabled;
        this.debugLogging          = b.debugLogging;
        this.inertPairsFile        = b.inertPairsFile;
    }

    // -------------------------------------------------------------------------
    // Loading
    // -------------------------------------------------------------------------

    /**
     * Returns the config file path. Honors the {@code statestream.config.dir} system
     * property before falling back to the standard {@code config/} relative path.
     */
    private static Path configPath() {
        String configDir = System.getProperty("statestream.config.dir");
        // A blank property counts as unset, so " " falls back to config/statestream.toml relative
        // to the working directory.
        if (configDir != null && !configDir.isBlank()) {
            return Paths.get(configDir).resolve("statestream.toml");
        }
        return Paths.get("config", "statestream.toml");
    }

    public static StateStreamConfig load() {
        Builder b = new Builder();
        Path path = configPath();

        // A missing file is written out for later runs, but this call returns the builder defaults
        // without re-reading it, so a failed write still yields usable settings.
        if (!Files.exists(path)) {
            writeDefaults(path);
            return new StateStreamConfig(b);
        }

        try {
            parseToml(path, b);
        } catch (IOException ex) {
            LOGGER.warn("[StateStream] Failed to read config, using defaults: {}", ex.getMessage());
        }

        return new StateStreamConfig(b);
    }

    // -------------------------------------------------------------------------
    // TOML parsing
    // -------------------------------------------------------------------------

    private static void parseToml(Path path, Builder b) throws IOException {
        // The key is word characters and the value is everything after '=', including any trailing
        // '# note'. For example, "debug_logging = true # x" gives "true # x", which parses as
        // false.
        Pattern kv = Pattern.compile("^\\s*([\\w_]+)\\s*=\\s*(.+)$");
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            // Section headers are skipped, so a key is honored under any [section]. If a key
            // repeats, the last occurrence wins.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[")) continue;

            Matcher m = kv.matcher(trimmed);
            if (!m.matches()) continue;

            String key = m.group(1);
            // Removes only quotes that enclose the whole value, so "\"a/b.json\"" becomes a/b.json
            // and unquoted text passes through unchanged.
            String val = m.group(2).trim().replaceAll("^\"(.*)\"$", "$1");

            // Unknown keys fall through untouched. Boolean.parseBoolean returns true only for
            // case-insensitive "true", so any other text sets the flag to false.
            switch (key) {
                case "jit_inlining_enabled"      -> b.jitInliningEnabled    = Boolean.parseBoolean(val);
                case "update_culling_enabled"    -> b.updateCullingEnabled  = Boolean.parseBoolean(val);
                case "reactive_ticking_enabled"  -> b.reactiveTickingEnabled = Boolean.parseBoolean(val);
                case "debug_logging"             -> b.debugLogging          = Boolean.parseBoolean(val);
                case "inert_pairs_file"          -> b.inertPairsFile        = val;
            }
        }
    }

    private static void writeDefaults(Path path) {
        try {
            // Both paths from configPath() include a directory, so a parent exists; creating it
            // lets the first run write the file.
            Files.createDirectories(path.getParent());
            String defaults = """
                    # StateStream configuration
                    # All optimizations are independently toggleable.

                    [general]
                    jit_inlining_enabled = true
                    update_culling_enabled = true
                    reactive_ticking_enabled = true
                    debug_logging = false

                    [culling]
                    # Path is resolved relative to the Fabric config dir (e.g. config/statestream/inert_pairs.json).
                    inert_pairs_file = "statestream/inert_pairs.json"
                    """;
            Files.writeString(path, defaults, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOGGER.warn("[StateStream] Could not write default config: {}", ex.getMessage());
        }
    }

    // -------------------------------------------------------------------------
    // Builder
    // -------------------------------------------------------------------------

    private static final class Builder {
        /**
         * These initial values match the text writeDefaults produces, so a fresh file and a file
         * missing keys give the same settings.
         */
        boolean jitInliningEnabled    = true;
        boolean updateCullingEnabled  = true;
        boolean reactiveTickingEnabled = true;
        boolean debugLogging          = false;
        String  inertPairsFile        = "statestream/inert_pairs.json";
    }
}
