package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The textures a scene names, by their hashed id. No texture art is loaded here: an image stays a
 * blank placeholder, so the revision, which counts images that became ready, stays where it is.
 */
public final class NativeUiImages {
    private final Set<String> requested = new LinkedHashSet<>();
    private long revision;
    private boolean closed;

    public void request(final String texture) {
        if (!this.closed) {
            this.requested.add(texture);
        }
    }

    public long revision() {
        return this.revision;
    }

    public void close() {
        this.closed = true;
        this.requested.clear();
    }
}
