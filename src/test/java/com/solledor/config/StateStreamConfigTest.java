/*
 * Points StateStreamConfig.load at a temporary directory through the statestream.config.dir system
 * property. It checks that a missing file is written with defaults that read back as all modules
 * on and debug logging off. It then rewrites the file to pin down how keys, sections, case,
 * comments and quoted strings are read.
 */
package com.solledor.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StateStreamConfigTest {

    @Test
    void writesDefaultsWhenMissingAndReadsKeysBack(@TempDir Path dir) throws Exception {
        System.setProperty("statestream.config.dir", dir.toString());
        Path toml = dir.resolve("statestream.toml");

        StateStreamConfig defaults = StateStreamConfig.load();
        assertTrue(Files.readString(toml).contains("jit_inlining_enabled = true"));
        assertTrue(defaults.jitInliningEnabled && defaults.updateCullingEnabled && defaults.reactiveTickingEnabled);
        assertFalse(defaults.debugLogging);
        assertEquals("statestream/inert_pairs.json", defaults.inertPairsFile);

        // Keys are found under both [general] and [culling]. "TRUE" counts as true whatever its
        // case. A value followed by a comment is not a bare true, so it reads as false, not the
        // default. The quotes around the file path are stripped.
        Files.writeString(toml, String.join("\n",
                "[general]",
                "update_culling_enabled = false",
                "debug_logging = TRUE",
                "reactive_ticking_enabled = true # not a bare true",
                "[culling]",
                "inert_pairs_file = \"custom/pairs.json\""));
        StateStreamConfig read = StateStreamConfig.load();
        assertFalse(read.updateCullingEnabled);
        // jit_inlining_enabled is absent from the rewritten file, so it keeps its default of true.
        assertTrue(read.jitInliningEnabled);
        assertTrue(read.debugLogging);
        assertFalse(read.reactiveTickingEnabled);
        assertEquals("custom/pairs.json", read.inertPairsFile);
    }
}
