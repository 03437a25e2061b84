/*
 * Stand-in for the game's Slot: one slot of a menu, by its index in the menu.
 */
package net.minecraft.world.inventory;

public class Slot {
    public final int index;

    public Slot(final int index) {
        this.index = index;
    }
}
