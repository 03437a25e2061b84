/*
 * Stand-in for the game's BlockPos: the integer position of a block.
 */
package net.minecraft.core;

/**
 * Unlike the game's BlockPos, which extends Vec3i with coordinate getters, this stub exposes no
 * coordinates.
 */
public class BlockPos {
    private final int x;
    private final int y;
    private final int z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final BlockPos pos && pos.x == this.x && pos.y == this.y && pos.z == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }
}
