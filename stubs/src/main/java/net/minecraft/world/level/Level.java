/*
 * Stand-in for the game's Level: a world that holds entities by id.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public abstract class Level {

    public abstract Entity getEntity(int id);

    /**
     * The stand-in's world has no edge: every chunk is loaded.
     */
    public boolean hasChunkAt(final BlockPos pos) {
        return true;
    }
}
