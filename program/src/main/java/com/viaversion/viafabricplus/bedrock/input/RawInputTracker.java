package com.viaversion.viafabricplus.bedrock.input;

import java.util.Objects;

import net.draberia.viabedrock.api.model.PlayerInput;

/**
 * Remembers the last input sent, so only a change is sent again. After clear() the next sample
 * counts as a change.
 */
final class RawInputTracker {
    private PlayerInput last;

    boolean changed(final PlayerInput input) {
        if (Objects.equals(this.last, input)) return false;
        this.last = input;
        return true;
    }

    void clear() {
        this.last = null;
    }
}
