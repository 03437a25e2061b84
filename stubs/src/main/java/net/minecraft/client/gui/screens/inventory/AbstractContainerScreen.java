/*
 * Stand-in for the game client's AbstractContainerScreen: the screen of an open menu. Slot clicks go to the menu's
 * owner in the game; here they are dropped.
 */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(final T menu, final Inventory playerInventory, final Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() {
        return this.menu;
    }

    protected void slotClicked(final Slot slot, final int slotId, final int mouseButton, final ContainerInput containerInput) {
    }
}
