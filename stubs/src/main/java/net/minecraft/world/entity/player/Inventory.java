/*
 * Stand-in for the game's player Inventory: the hotbar (0-8) and the main inventory (9-35) of a player.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {
    public Inventory() {
        super(36);
    }
}
