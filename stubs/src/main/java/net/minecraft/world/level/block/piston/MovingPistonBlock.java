/*
 * Stand-in for the game's MovingPistonBlock: the block a piston moves. Its block entity comes from the
 * piston that starts the move, so newBlockEntity makes none.
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MovingPistonBlock {

    public BlockEntity newBlockEntity(final BlockPos position, final BlockState state) {
        return null;
    }
}
