package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * The furnace options of one play-session owner, per cooking family, with a revision that rises on every change.
 * Owners are compared by identity; another owner sees no options and revision -1.
 */
final class NativeFurnacePreferenceState<C> {

    private final Map<Integer, FurnaceOptions> options = new HashMap<>();
    private C owner;
    private long revision;

    /**
     * Beginning again with the same owner keeps its options.
     */
    void begin(final C owner) {
        if (owner == null) throw new IllegalArgumentException("Furnace preference play session is required");
        if (this.owner == owner) return;
        options.clear();
        revision = 0;
        this.owner = owner;
    }

    /**
     * Keeps the options under their family; false when the owner is not the current one.
     */
    boolean accept(final C owner, final FurnaceOptions options) {
        if (owner == null || this.owner != owner) return false;
        this.options.put(options.family(), options);
        revision++;
        return true;
    }

    FurnaceOptions options(final C owner, final int family) {
        return owner != null && this.owner == owner ? options.get(family) : null;
    }

    long revision(final C owner) {
        return owner != null && this.owner == owner ? revision : -1L;
    }

    /**
     * A disconnect of another owner leaves the state alone.
     */
    void clear(final C owner) {
        if (this.owner != owner) return;
        options.clear();
        revision = 0;
        this.owner = null;
    }
}
