/*
 * Stand-in for the game client's CreativeModeInventoryScreen: the creative inventory screen over the menu it is given.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {

    public CreativeModeInventoryScreen(final AbstractContainerMenu menu) {
        super(menu, Component.empty());
    }
}
