/*
 * Stand-in for the game's PistonMovingBlockEntity: a block on its way. The game pushes the entities it
 * collides with and those stuck to it on each tick; the stand-in has no entities to push.
 */
package net.minecraft.world.level.block.piston;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PistonMovingBlockEntity extends BlockEntity {

    public PistonMovingBlockEntity(final BlockPos position, final BlockState state) {
        super(position, state);
    }

    private static void moveCollidedEntities(final Level level, final BlockPos position, final float progress, final PistonMovingBlockEntity piston) {
    }

    private static void moveStuckEntities(final Level level, final BlockPos position, final float progress, final PistonMovingBlockEntity piston) {
    }
}
