/*
 * Stand-in for the game's EntityFluidInteraction: how fluids push an entity.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class EntityFluidInteraction {

    /**
     * Sums the flows of the fluid blocks an entity touches, and pushes the entity by the sum times the
     * fluid's strength.
     */
    public static class CurrentAccumulator {
        private Vec3 flow = Vec3.ZERO;

        public void reset() {
            this.flow = Vec3.ZERO;
        }

        public void accumulate(final Vec3 current) {
            this.flow = this.flow.add(current);
        }

        public void applyTo(final Entity entity, final double strength) {
            final Vec3 push = this.flow.scale(strength);
            final Vec3 motion = entity.getDeltaMovement();
            entity.setDeltaMovement(motion.x + push.x, motion.y + push.y, motion.z + push.z);
        }
    }
}
