/*
 * Stand-in for the game's Level: a world that holds entities by id. The stand-in has every chunk loaded.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public abstract class Level {
    public abstract Entity getEntity(int id);

    public abstract boolean isClientSide();

    public boolean hasChunkAt(final BlockPos pos) {
        return true;
    }
}
