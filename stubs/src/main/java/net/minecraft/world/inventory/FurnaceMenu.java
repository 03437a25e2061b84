/*
 * Stand-in for the game's FurnaceMenu: the menu of an open furnace.
 */
package net.minecraft.world.inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {

    public FurnaceMenu(final int containerId) {
        super(containerId);
    }
}
