/*
 * Stand-in for the game's PistonMovingBlockEntity: a block being moved by a piston. In the game its tick pushes the
 * entities it hits or carries; the stand-in has no ticks and nothing moves, so those do nothing here.
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {

    public PistonMovingBlockEntity(final BlockPos worldPosition, final BlockState blockState) {
        super(worldPosition, blockState);
    }

    private static void moveCollidedEntities(final Level level, final BlockPos pos, final float progress, final PistonMovingBlockEntity piston) {
    }

    private static void moveStuckEntities(final Level level, final BlockPos pos, final float progress, final PistonMovingBlockEntity piston) {
    }
}
