/*
 * Stand-in for the game's Slot: one slot of a menu, at a position on the screen, holding a stack.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public int index;
    public final int x;
    public final int y;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(final int index, final int x, final int y) {
        this.index = index;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.item;
    }

    public void set(final ItemStack item) {
        this.item = item;
    }

    public boolean isActive() {
        return true;
    }
}
