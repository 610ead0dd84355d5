// Stand-in for the Fabric loader's API (not the real loader): reads every fabric.mod.json on the
// class path, creates the entrypoints they name, and serves the game and config directories.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Mods are the fabric.mod.json files on the system class path, read once when this class is first
 * used; Fabric also finds mods in the mods folder.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<JsonObject> mods = new ArrayList<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mods.add(JsonParser.parseReader(reader).getAsJsonObject());
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** Set by the game before the entrypoints run. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream()
                .filter(mod -> id.equals(mod.get("id").getAsString()))
                .map(mod -> new ModContainer(new ModContainer.Metadata(
                        new ModContainer.Version(mod.get("version").getAsString()))))
                .findFirst();
    }

    /** Creates the entrypoint classes listed under {@code key} by every mod. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        // Each entry must be a plain class name; Fabric's object form with a value and adapter is
        // not read here.
        for (String className : listed("entrypoints", key)) {
            try {
                entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create entrypoint " + className, ex);
            }
        }
        return entrypoints;
    }

    /** The mixin config files named by every mod. */
    public List<String> getMixinConfigs() {
        return listed(null, "mixins");
    }

    private List<String> listed(String group, String key) {
        List<String> values = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject holder = group == null ? mod : mod.getAsJsonObject(group);
            if (holder != null && holder.has(key)) {
                for (JsonElement element : holder.getAsJsonArray(key)) values.add(element.getAsString());
            }
        }
        return values;
    }
}
