/*
 * Stand-in for the game's BlastFurnaceMenu: the menu of an open blast furnace.
 */
package net.minecraft.world.inventory;

public class BlastFurnaceMenu extends AbstractFurnaceMenu {

    public BlastFurnaceMenu(final int containerId) {
        super(containerId);
    }
}
