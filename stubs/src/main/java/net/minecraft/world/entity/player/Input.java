/*
 * Stand-in for the game's Input: the movement keys the player holds.
 */
package net.minecraft.world.entity.player;

public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint) {
}
