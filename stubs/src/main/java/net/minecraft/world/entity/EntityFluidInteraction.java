/*
 * Stand-in for the game's EntityFluidInteraction: how fluids push an entity. Its CurrentAccumulator adds up the
 * currents of the fluid blocks an entity touches in one tick, then applies their mean to the entity's motion.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public final class EntityFluidInteraction {

    private EntityFluidInteraction() {
    }

    public static final class CurrentAccumulator {
        private Vec3 sum = Vec3.ZERO;
        private int count;

        public void reset() {
            this.sum = Vec3.ZERO;
            this.count = 0;
        }

        public void accumulate(final Vec3 current) {
            this.sum = this.sum.add(current);
            this.count++;
        }

        public void applyTo(final Entity entity, final double strength) {
            if (this.count == 0) return;
            final Vec3 push = this.sum.scale(strength / this.count);
            entity.setDeltaMovement(entity.getDeltaMovement().add(push));
        }
    }
}
