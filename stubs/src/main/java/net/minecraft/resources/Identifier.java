// Stand-in for Minecraft's Identifier (not the real game): a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public final class Identifier {

    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses {@code namespace:path}; without a colon the namespace is {@code minecraft}. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        String namespace = colon > 0 ? id.substring(0, colon) : "minecraft";
        String path = id.substring(colon + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + id);
        }
        return new Identifier(namespace, path);
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
