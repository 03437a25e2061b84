/*
 * Stand-in for the game's SmokerMenu: the menu of a smoker.
 */
package net.minecraft.world.inventory;

public class SmokerMenu extends AbstractContainerMenu {

    public SmokerMenu(final int containerId) {
        super(containerId, 3 + 36);
    }
}
