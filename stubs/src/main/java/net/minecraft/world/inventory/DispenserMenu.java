/*
 * Stand-in for the game's DispenserMenu: the menu of a dispenser or dropper.
 */
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {

    public DispenserMenu(final int containerId) {
        super(containerId, 9 + 36);
    }
}
