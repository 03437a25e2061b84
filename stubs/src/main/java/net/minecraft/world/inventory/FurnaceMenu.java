/*
 * Stand-in for the game's FurnaceMenu: the menu of a furnace.
 */
package net.minecraft.world.inventory;

public class FurnaceMenu extends AbstractContainerMenu {

    public FurnaceMenu(final int containerId) {
        super(containerId, 3 + 36);
    }
}
