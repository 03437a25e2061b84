/*
 * Stand-in for the game client's Identifier: a namespaced name such as "viabedrock:camera_shake".
 */
package net.minecraft.resources;

public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /**
     * A name without a colon is in the "minecraft" namespace, as in the game.
     */
    public static Identifier parse(final String location) {
        final int colon = location.indexOf(':');
        return colon < 0 ? new Identifier("minecraft", location) : new Identifier(location.substring(0, colon), location.substring(colon + 1));
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final Identifier identifier && this.namespace.equals(identifier.namespace) && this.path.equals(identifier.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
