/*
 * Stand-in for the game's Level: a world that holds entities by id, with its blocks. The stand-in has every chunk
 * loaded and air everywhere.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    private static final BlockState AIR = new BlockState(true, false);

    public abstract Entity getEntity(int id);

    public abstract boolean isClientSide();

    public boolean hasChunkAt(final BlockPos pos) {
        return true;
    }

    public BlockState getBlockState(final BlockPos pos) {
        return AIR;
    }
}
