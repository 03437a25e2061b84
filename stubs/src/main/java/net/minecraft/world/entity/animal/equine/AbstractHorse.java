/*
 * Stand-in for the game's AbstractHorse: a horse, donkey or mule its first passenger rides.
 */
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends LivingEntity {

    protected AbstractHorse(final Level level) {
        super(level);
    }
}
