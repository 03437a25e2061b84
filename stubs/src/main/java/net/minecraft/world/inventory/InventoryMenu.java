/*
 * Stand-in for the game's InventoryMenu: the player's own menu (id 0, crafting grid, armor, inventory, offhand),
 * open whenever no other menu is.
 */
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu() {
        super(0, 46);
    }
}
