package net.draberia.viabedrock.api.model;

/**
 * Holds the latest correction until the movement with its teleport id consumes it.
 */
public final class PlayerCorrectionTracker {

    private PlayerCorrection pending;

    public void accept(final PlayerCorrection correction) {
        this.pending = correction;
    }

    public PlayerCorrection consume(final int entityId, final int teleportId) {
        final PlayerCorrection correction = this.pending;
        // Cleared on every consume, even on a mismatch, so a stale correction can never apply to a
        // later movement.
        this.clear();
        return correction != null && correction.entityId() == entityId && correction.teleportId() == teleportId ? correction : null;
    }

    public void clear() {
        this.pending = null;
    }
}
