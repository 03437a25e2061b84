/*
 * Stand-in for the game's Player: a living entity controlled by a person.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {

    protected Player(final Level level) {
        super(level);
    }

    /**
     * The stand-in has no game modes.
     */
    public boolean isSpectator() {
        return false;
    }
}
