/*
 * Stand-in for the game's AbstractBoat: a boat or raft its first passenger paddles.
 */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {

    protected AbstractBoat(final Level level) {
        super(level);
    }
}
