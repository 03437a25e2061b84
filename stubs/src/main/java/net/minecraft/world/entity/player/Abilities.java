/*
 * Stand-in for the game's Abilities: what the server lets the player do, such as flying.
 */
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
}
