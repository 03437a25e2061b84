/*
 * Stand-in for the game's Level: a world that holds entities by id.
 */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public abstract class Level {

    public abstract Entity getEntity(int id);

    /**
     * True for the client's own copy of the world.
     */
    public boolean isClientSide() {
        return false;
    }
}
