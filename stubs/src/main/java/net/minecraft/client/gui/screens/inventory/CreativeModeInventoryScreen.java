/*
 * Stand-in for the game client's CreativeModeInventoryScreen: the creative inventory, over whichever menu is open.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {

    public CreativeModeInventoryScreen(final AbstractContainerMenu menu, final Inventory playerInventory) {
        super(menu, playerInventory, Component.empty());
    }
}
