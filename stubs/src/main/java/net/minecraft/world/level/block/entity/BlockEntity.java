/*
 * Stand-in for the game's BlockEntity: the extra data of a block at a position.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockPos position;
    private final BlockState state;

    protected BlockEntity(final BlockPos position, final BlockState state) {
        this.position = position;
        this.state = state;
    }

    public BlockPos getBlockPos() {
        return this.position;
    }

    public BlockState getBlockState() {
        return this.state;
    }
}
