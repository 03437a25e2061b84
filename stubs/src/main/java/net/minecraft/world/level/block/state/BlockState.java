/*
 * Stand-in for the game's BlockState: a block as placed, air, a liquid or solid. Nothing here reads which.
 */
package net.minecraft.world.level.block.state;

public class BlockState {

    public BlockState(final boolean air, final boolean liquid) {
    }
}
