/*
 * Stand-in for the game's AbstractFurnaceMenu: ingredient, fuel and result slots before the 36 player slots.
 */
package net.minecraft.world.inventory;

public abstract class AbstractFurnaceMenu extends AbstractContainerMenu {

    protected AbstractFurnaceMenu(final int containerId) {
        super(containerId, 3 + 36);
    }
}
