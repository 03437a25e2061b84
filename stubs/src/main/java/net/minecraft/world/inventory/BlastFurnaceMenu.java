/*
 * Stand-in for the game's BlastFurnaceMenu: the menu of a blast furnace.
 */
package net.minecraft.world.inventory;

public class BlastFurnaceMenu extends AbstractContainerMenu {

    public BlastFurnaceMenu(final int containerId) {
        super(containerId, 3 + 36);
    }
}
