/*
 * Stand-in for the game's DispenserMenu: the dispenser's or dropper's 3x3 slots, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {

    public DispenserMenu(final int containerId, final Inventory inventory) {
        super(containerId);
        final SimpleContainer container = new SimpleContainer(9);
        for (int slot = 0; slot < 9; slot++) {
            this.addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        this.addStandardInventorySlots(inventory, 8, 84);
    }
}
