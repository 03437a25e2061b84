/*
 * Stand-in for the game's PistonMovingBlockEntity: a block being moved by a piston.
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {

    public PistonMovingBlockEntity(final BlockPos worldPosition, final BlockState blockState) {
        super(worldPosition, blockState);
    }
}
