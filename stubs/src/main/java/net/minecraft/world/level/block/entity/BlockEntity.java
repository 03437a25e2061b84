/*
 * Stand-in for the game's BlockEntity: the extra state of one placed block.
 */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps only position and state; the game's class also tracks its level.
 */
public abstract class BlockEntity {
    private final BlockPos worldPosition;
    private final BlockState blockState;

    protected BlockEntity(final BlockPos worldPosition, final BlockState blockState) {
        this.worldPosition = worldPosition;
        this.blockState = blockState;
    }

    public BlockPos getBlockPos() {
        return this.worldPosition;
    }

    public BlockState getBlockState() {
        return this.blockState;
    }
}
