/*
 * Stand-in for the game's ShulkerBoxMenu: the shulker box's 3 rows of 9 slots, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {

    public ShulkerBoxMenu(final int containerId, final Inventory inventory) {
        super(containerId);
        final SimpleContainer container = new SimpleContainer(27);
        for (int slot = 0; slot < 27; slot++) {
            this.addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        this.addStandardInventorySlots(inventory, 8, 84);
    }
}
