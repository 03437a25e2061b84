/*
 * Stand-in for the game's SmokerMenu: the menu of an open smoker.
 */
package net.minecraft.world.inventory;

public class SmokerMenu extends AbstractFurnaceMenu {

    public SmokerMenu(final int containerId) {
        super(containerId);
    }
}
