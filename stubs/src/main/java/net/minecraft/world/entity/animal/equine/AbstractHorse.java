/*
 * Stand-in for the game's AbstractHorse: a horse-like animal that can be tamed, saddled and ridden.
 */
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends LivingEntity {

    protected AbstractHorse(final Level level) {
        super(level);
    }
}
