/*
 * Stand-in for the game's Inventory: the player's own items.
 */
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(final Player player) {
        this.player = player;
    }
}
