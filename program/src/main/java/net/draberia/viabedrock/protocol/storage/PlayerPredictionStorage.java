package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

/**
 * The client's input clock: the last input tick and the client frame it was sent in. A server tick at or after that
 * input maps to the frame as many frames later; before any input, or for an earlier tick, the frame is unknown (-1).
 * No input packet is sent in this build, so the clock stays unset.
 */
public final class PlayerPredictionStorage extends StoredObject {
    private long inputTick;
    private long inputFrame = -1L;

    public PlayerPredictionStorage(final UserConnection user) {
        super(user);
    }

    public long clientFrame(final long tick) {
        // Ticks are compared unsigned, as the server counts them.
        if (this.inputFrame < 0L || Long.compareUnsigned(tick, this.inputTick) < 0) {
            return -1L;
        }
        return this.inputFrame + (tick - this.inputTick);
    }

    public long inputTick() {
        return this.inputTick;
    }

    public long inputFrame() {
        return this.inputFrame;
    }

}
