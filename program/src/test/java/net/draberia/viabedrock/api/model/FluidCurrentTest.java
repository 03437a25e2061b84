package net.draberia.viabedrock.api.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.draberia.viabedrock.protocol.model.Position3f;
import org.junit.jupiter.api.Test;

class FluidCurrentTest {
    private static final Position3f MOTION = new Position3f(0.1F, -0.2F, 0.3F);

    @Test
    void pushesAlongTheSummedDirectionByTheStrength() {
        final FluidCurrent current = new FluidCurrent();
        current.accumulate(3.0F, 0.0F, 0.0F);
        current.accumulate(0.0F, 0.0F, 4.0F);

        final Position3f pushed = current.apply(MOTION, FluidCurrent.WATER_STRENGTH);

        assertEquals(0.1F + 0.6F * FluidCurrent.WATER_STRENGTH, pushed.x(), 1.0E-6F);
        assertEquals(-0.2F, pushed.y(), 1.0E-6F);
        assertEquals(0.3F + 0.8F * FluidCurrent.WATER_STRENGTH, pushed.z(), 1.0E-6F);
    }

    @Test
    void noCurrentLeavesTheMotionAsItIs() {
        final FluidCurrent current = new FluidCurrent();
        current.accumulate(1.0F, 1.0F, 1.0F);
        current.reset();
        // The mixin leaves the entity's motion alone only when the same instance comes back.
        assertSame(MOTION, current.apply(MOTION, FluidCurrent.LAVA_STRENGTH));

        current.accumulate(0.00005F, 0.0F, 0.0F);
        final Position3f tiny = current.apply(MOTION, FluidCurrent.LAVA_STRENGTH);
        assertNotSame(MOTION, tiny);
        assertEquals(MOTION, tiny);
    }
}
