/*
 * Stand-in for the game's Container: numbered item stacks that menu slots show.
 */
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
