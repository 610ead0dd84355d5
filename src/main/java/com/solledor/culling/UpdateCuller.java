package com.solledor.culling;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solledor.StateStreamMod;
import com.solledor.config.StateStreamConfig;
import com.solledor.fallback.FallbackHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses neighbor updates between inert (source, receiver) block pairs.
 *
 * <p>The inert set is loaded from a JSON file whose path comes from
 * {@link StateStreamConfig#inertPairsFile}. Lookups go through a two-level map
 * keyed by the source's {@link Identifier}.
 *
 * <p>Failures during lookup are reported to the {@link FallbackHandler}, which
 * may disable this module.
 */
public final class UpdateCuller {

    private static final Logger LOGGER = LoggerFactory.getLogger("StateStream/Culling");
    /**
     * Module name passed to FallbackHandler when a lookup fails.
     */
    static final String MODULE = "UpdateCuller";

    /** Whether in-JVM culling is active (disabled by fallback handler). */
    public static final AtomicBoolean ENABLED = new AtomicBoolean(true);

    /** Counter of suppressed updates (diagnostics). */
    public static final LongAdder suppressedUpdates = new LongAdder();

    /**
     * Two-level index: source block id → set of inert receiver block ids.
     * Populated by {@link #loadInertPairs()}.
     */
    private static volatile Map<Identifier, Set<Identifier>> PAIRS = Collections.emptyMap();

    /**
     * Set of source blocks that have at least one inert pair; a cheap pre-filter
     * for callers.
     */
    private static volatile Set<Block> SOURCE_BLOCKS = Collections.emptySet();

    /**
     * Flat "source|receiver" set, consulted when a source has no entry in {@link #PAIRS}.
     */
    private static volatile Set<String> INERT_NEIGHBORS = Collections.emptySet();

    private UpdateCuller() {
    }

    /**
     * Returns {@code true} if no inert pair is registered.
     */
    public static boolean isEmpty() {
        // This reflects only the two-level map.
        return PAIRS.isEmpty();
    }

    /**
     * Returns {@code true} if the given source block has at least one inert pair
     * registered.
     */
    public static boolean couldSuppressSource(Block source) {
        // The volatile field is read once, so both checks use the same snapshot.
        Set<Block> set = SOURCE_BLOCKS;
        return !set.isEmpty() && set.contains(source);
    }

    // -------------------------------------------------------------------------
    // Initialization
    // -------------------------------------------------------------------------

    /**
     * Loads the inert pair set from the path configured in {@link StateStreamConfig}.
     */
    public static void loadInertPairs() {
        // When culling is off in the config, previously loaded sets are left as they are.
        if (!isConfigEnabled()) return;

        Path path = resolveConfigPath();
        // A missing file clears all three indexes rather than keeping earlier data.
        if (!Files.exists(path)) {
            PAIRS          = Collections.emptyMap();
            SOURCE_BLOCKS  = Collections.emptySet();
            INERT_NEIGHBORS = Collections.emptySet();
            LOGGER.debug("[StateStream] inert_pairs.json not found at {} — no pairs loaded.", path);
            return;
        }

        try {
            Map<Identifier, Set<Identifier>> parsed = parseInertPairs(path);
            // Build the flat "source|receiver" set alongside the two-level map.
            Set<String> legacy = new HashSet<>();
            // Blocks are compared by reference.
            Set<Block> sources = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Map.Entry<Identifier, Set<Identifier>> e : parsed.entrySet()) {
                Identifier srcId = e.getKey();
                Block srcBlock = BuiltInRegistries.BLOCK.getValue(srcId);
                // A source id with no block from the registry stays in PAIRS but is not added to
                // SOURCE_BLOCKS.
                if (srcBlock != null) {
                    sources.add(srcBlock);
                }
                for (Identifier rcv : e.getValue()) {
                    // Key format is "source|receiver" with full ids, e.g.
                    // "minecraft:stone|minecraft:lever". It must match the key built in
                    // shouldSuppress.
                    legacy.add(srcId.toString() + "|" + rcv.toString());
                }
            }
            // Each field is assigned only after its collection is fully built.
            PAIRS           = Collections.unmodifiableMap(parsed);
            SOURCE_BLOCKS   = Collections.unmodifiableSet(sources);
            INERT_NEIGHBORS = Collections.unmodifiableSet(legacy);
            LOGGER.info("[StateStream] Loaded {} inert pair groups ({} source blocks) from {}.",
                    parsed.size(), sources.size(), path);
        } catch (Exception ex) {
            LOGGER.warn("[StateStream] Failed to load inert_pairs.json: {} — using empty set.",
                    ex.getMessage());
            PAIRS           = Collections.emptyMap();
            SOURCE_BLOCKS   = Collections.emptySet();
            INERT_NEIGHBORS = Collections.emptySet();
        }
    }

    /**
     * Returns {@code true} if the neighbor-update between {@code sourceBlock} and
     * {@code receiverBlock} should be suppressed.
     */
    public static boolean shouldSuppress(Identifier sourceBlock, Identifier receiverBlock) {
        // Cheap flag checks run first. A null id never suppresses.
        if (!ENABLED.get()) return false;
        if (!isConfigEnabled()) return false;
        if (sourceBlock == null || receiverBlock == null) return false;

        try {
            Set<Identifier> receivers = PAIRS.get(sourceBlock);
            if (receivers == null) {
                // No entry in the two-level map — check the flat set.
                Set<String> legacy = INERT_NEIGHBORS;
                if (!legacy.isEmpty()) {
                    // The key must use the same format as the one built in loadInertPairs.
                    String key = sourceBlock.toString() + "|" + receiverBlock.toString();
                    if (legacy.contains(key)) {
                        suppressedUpdates.increment();
                        return true;
                    }
                }
                return false;
            }
            // Matching uses Identifier equality, so namespace and path must both match.
            if (!receivers.contains(receiverBlock)) return false;
            suppressedUpdates.increment();
            return true;
        } catch (Exception ex) {
            // A lookup failure is reported with the ENABLED flag. Returning false lets the update
            // go through.
            FallbackHandler.handleModuleFailure(MODULE, ENABLED, ex);
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // Diagnostics
    // -------------------------------------------------------------------------

    public static void resetStats() {
        suppressedUpdates.reset();
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    /**
     * Resolves the inert pairs file path.
     *
     * <p>Resolution order:
     * <ol>
     *   <li>If {@code statestream.test.inert_pairs_path} system property is set,
     *       that path is used directly.</li>
     *   <li>Otherwise the path is read from {@link StateStreamConfig#inertPairsFile}.</li>
     *   <li>If that value is absolute, it is used directly.</li>
     *   <li>If relative and {@code statestream.config.dir} is set, resolved against
     *       that directory.</li>
     *   <li>Otherwise falls back to the relative value as-is (cwd).</li>
     * </ol>
     */
    private static Path resolveConfigPath() {
        // The test property wins over everything, including an absolute path in the config.
        String testOverride = System.getProperty("statestream.test.inert_pairs_path");
        if (testOverride != null && !testOverride.isBlank()) {
            return Paths.get(testOverride);
        }
        StateStreamConfig cfg = StateStreamMod.getConfig();
        // With no config loaded, this uses the same default as the Builder.
        String relative = (cfg != null) ? cfg.inertPairsFile : "statestream/inert_pairs.json";
        Path candidate = Paths.get(relative);
        if (candidate.isAbsolute()) return candidate;

        String configDir = System.getProperty("statestream.config.dir");
        if (configDir != null && !configDir.isBlank()) {
            // For example, "/srv/cfg" plus "statestream/inert_pairs.json" gives
            // "/srv/cfg/statestream/inert_pairs.json"; ".." segments are collapsed.
            return Paths.get(configDir).resolve(relative).normalize();
        }
        // A relative value is resolved against the working directory.
        return candidate;
    }

    /**
     * Parses {@code inert_pairs.json} and returns a two-level map
     * {@code sourceId → receiverId*}. Accepts the shape:
     * <pre>
     * {
     *   "pairs": [
     *     {"source": "minecraft:stone", "receiver": "minecraft:lever"},
     *     ...
     *   ]
     * }
     * </pre>
     */
    private static Map<Identifier, Set<Identifier>> parseInertPairs(Path path) throws IOException {
        String json = Files.readString(path, StandardCharsets.UTF_8);
        Map<Identifier, Set<Identifier>> result = new HashMap<>();

        // Try Gson parse first
        JsonElement root;
        try {
            // Only a parse failure leads to the substring scanner.
            root = JsonParser.parseString(json);
        } catch (Exception ex) {
            // Malformed JSON — fall back to substring scanning.
            return parseInertPairsFallback(json);
        }
        // Well-formed JSON of another shape yields an empty map, not the fallback.
        if (root == null || !root.isJsonObject()) return result;
        JsonObject obj = root.getAsJsonObject();
        if (!obj.has("pairs") || !obj.get("pairs").isJsonArray()) return result;
        JsonArray arr = obj.getAsJsonArray("pairs");
        for (JsonElement el : arr) {
            if (!el.isJsonObject()) continue;
            JsonObject p = el.getAsJsonObject();
            JsonElement src = p.get("source");
            JsonElement rcv = p.get("receiver");
            if (src == null || rcv == null) continue;
            // Objects and arrays are skipped. A numeric or boolean primitive becomes its string
            // form and must still parse as an Identifier.
            String s = src.isJsonPrimitive() ? src.getAsString() : null;
            String r = rcv.isJsonPrimitive() ? rcv.getAsString() : null;
            if (s == null || r == null) continue;
            if (s.isBlank() || r.isBlank()) continue;
            try {
                Identifier sId = Identifier.parse(s);
                Identifier rId = Identifier.parse(r);
                // Duplicate pairs collapse into one set entry.
                result.computeIfAbsent(sId, k -> new HashSet<>()).add(rId);
            } catch (Exception ignored) {
                // Skip malformed entries.
            }
        }
        return result;
    }

    /**
     * Manual JSON fallback for input that Gson cannot parse. Uses simple
     * substring scanning — slower than Gson but tolerant.
     */
    private static Map<Identifier, Set<Identifier>> parseInertPairsFallback(String json) {
        Map<Identifier, Set<Identifier>> result = new HashMap<>();
        // The array runs from the first '[' after "pairs" to the last ']' anywhere in the text.
        int pairsIdx = json.indexOf("\"pairs\"");
        if (pairsIdx < 0) return result;
        int arrStart = json.indexOf('[', pairsIdx);
        int arrEnd = json.lastIndexOf(']');
        if (arrStart < 0 || arrEnd < arrStart) return result;
        String arrayContent = json.substring(arrStart + 1, arrEnd);
        int depth = 0;
        int objStart = -1;
        for (int i = 0; i < arrayContent.length(); i++) {
            char c = arrayContent.charAt(i);
            // Only objects at depth 0 of the array are extracted; inner braces only change the
            // depth.
            if (c == '{') { if (depth++ == 0) objStart = i; }
            else if (c == '}') { if (--depth == 0 && objStart >= 0) {
                String obj = arrayContent.substring(objStart, i + 1);
                String src = extractJsonString(obj, "source");
                String rcv = extractJsonString(obj, "receiver");
                if (src != null && rcv != null && !src.isBlank() && !rcv.isBlank()) {
                    try {
                        Identifier sId = Identifier.parse(src);
                        Identifier rId = Identifier.parse(rcv);
                        result.computeIfAbsent(sId, k -> new HashSet<>()).add(rId);
                    } catch (Exception ignored) { /* skip */ }
                }
                objStart = -1;
            }}
        }
        return result;
    }

    private static String extractJsonString(String obj, String field) {
        String needle = "\"" + field + "\"";
        int idx = obj.indexOf(needle);
        if (idx < 0) return null;
        int colon = obj.indexOf(':', idx + needle.length());
        if (colon < 0) return null;
        // The value is the text between the first two quotes after the colon, with no escape
        // handling.
        int q1 = obj.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = obj.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return obj.substring(q1 + 1, q2);
    }

    private static boolean isConfigEnabled() {
        StateStreamConfig cfg = StateStreamMod.getConfig();
        // A missing config counts as enabled.
        return cfg == null || cfg.updateCullingEnabled;
    }
}
