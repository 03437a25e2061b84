/*
 * Stand-in for the game's InventoryMenu: the player's own inventory menu, which every player has.
 */
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
}
