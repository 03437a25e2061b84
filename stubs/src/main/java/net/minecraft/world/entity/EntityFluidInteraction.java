/*
 * Stand-in for the game's EntityFluidInteraction: how fluids push an entity. In the game its CurrentAccumulator adds
 * up the currents of the fluid blocks an entity touches in one tick, then applies their mean to the entity's motion;
 * the stand-in has no fluids and no entity ticks, so nothing calls it and it does nothing.
 */
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public final class EntityFluidInteraction {

    private EntityFluidInteraction() {
    }

    public static final class CurrentAccumulator {

        public void reset() {
        }

        public void accumulate(final Vec3 current) {
        }

        public void applyTo(final Entity entity, final double strength) {
        }
    }
}
