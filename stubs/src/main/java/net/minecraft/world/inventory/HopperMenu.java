/*
 * Stand-in for the game's HopperMenu: the hopper's 5 slots in a row, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {

    public HopperMenu(final int containerId, final Inventory inventory) {
        super(containerId);
        final SimpleContainer container = new SimpleContainer(5);
        for (int slot = 0; slot < 5; slot++) {
            this.addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        this.addStandardInventorySlots(inventory, 8, 84);
    }
}
