package net.draberia.viabedrock.api.resourcepack;

import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * One resource pack of the connection's pack stack, with its files.
 */
public final class ResourcePack {

    private final Content content;

    public ResourcePack(final Content content) {
        this.content = content;
    }

    public Content content() {
        return this.content;
    }
}
