/*
 * Checks that a fluid current whose accumulated push is too small to normalize leaves the motion
 * unchanged, while apply still hands back a fresh Position3f rather than the input object.
 */
package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import net.draberia.viabedrock.protocol.model.Position3f;
import org.junit.jupiter.api.Test;

class FluidCurrentTest {
    private static final Position3f MOTION = new Position3f(0.1F, -0.2F, 0.3F);

    @Test
    void aSumTooShortToNormalizeAddsNothing() {
        final FluidCurrent current = new FluidCurrent();
        current.accumulate(0.00005F, 0.0F, 0.0F);
        final Position3f tiny = current.apply(MOTION, FluidCurrent.LAVA_STRENGTH);
        assertNotSame(MOTION, tiny);
        assertEquals(MOTION, tiny);
    }
}
