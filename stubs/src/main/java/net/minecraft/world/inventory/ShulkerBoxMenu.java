/*
 * Stand-in for the game's ShulkerBoxMenu: the menu of a shulker box.
 */
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {

    public ShulkerBoxMenu(final int containerId) {
        super(containerId, 27 + 36);
    }
}
