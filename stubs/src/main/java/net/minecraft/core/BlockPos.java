/*
 * Stand-in for the game's BlockPos: the position of one block.
 */
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
