/*
 * Stand-in for the game's BlockState: one state of a block. It carries nothing here.
 */
package net.minecraft.world.level.block.state;

public class BlockState {
}
