/*
 * Stand-in for the game's BrewingStandMenu: the menu of a brewing stand.
 */
package net.minecraft.world.inventory;

public class BrewingStandMenu extends AbstractContainerMenu {

    public BrewingStandMenu(final int containerId) {
        super(containerId, 5 + 36);
    }
}
