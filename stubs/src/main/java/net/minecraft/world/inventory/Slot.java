/*
 * Stand-in for the game's Slot: one place of a container shown in a menu at (x, y), with its index in the menu.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    private final int slot;
    public final int x;
    public final int y;
    public int index;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.container.getItem(this.slot);
    }

    public void set(final ItemStack stack) {
        this.container.setItem(this.slot, stack);
    }

    public boolean isActive() {
        return true;
    }
}
