/*
 * Stand-in for the game's LivingEntity: an entity that lives, such as a player or a horse.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {

    protected LivingEntity(final Level level) {
        super(level);
    }
}
