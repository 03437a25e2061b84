/*
 * Stand-in for the game's HopperMenu: the menu of a hopper.
 */
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {

    public HopperMenu(final int containerId) {
        super(containerId, 5 + 36);
    }
}
