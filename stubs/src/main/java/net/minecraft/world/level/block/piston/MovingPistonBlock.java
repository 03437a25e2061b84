/*
 * Stand-in for the game's MovingPistonBlock: the block that stands where a piston moves a block. The game makes
 * its block entity only for a push it started itself.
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
