/*
 * Stand-in for the game's InventoryMenu: the menu of the player's own inventory (crafting grid and result; armor and offhand left out).
 */
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu(final int containerId) {
        super(containerId, 10 + 36);
    }
}
