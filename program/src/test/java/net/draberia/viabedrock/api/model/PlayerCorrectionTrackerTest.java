package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PlayerCorrectionTrackerTest {

    @Test
    void correctionIsKeptUntilItsTeleportTakesItOnce() {
        final PlayerCorrectionTracker tracker = new PlayerCorrectionTracker();
        final PlayerCorrection correction = new PlayerCorrection(7, 3, 40L, true);
        tracker.accept(correction);

        assertEquals(correction, tracker.consume(7, 3));
        assertNull(tracker.consume(7, 3));
    }

    @Test
    void mismatchedTeleportOrEntityDropsTheCorrection() {
        final PlayerCorrectionTracker tracker = new PlayerCorrectionTracker();
        tracker.accept(new PlayerCorrection(7, 3, 40L, true));
        assertNull(tracker.consume(7, 4));
        // The stale correction is gone, so the right teleport no longer finds it.
        assertNull(tracker.consume(7, 3));

        tracker.accept(new PlayerCorrection(7, 3, 41L, false));
        assertNull(tracker.consume(8, 3));
    }
}
