/*
 * Stand-in for the game's ChestMenu: a chest with 3 or 6 rows of 9 slots, then the player's inventory.
 */
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(final int containerId, final Inventory inventory, final int rows) {
        super(containerId);
        this.rows = rows;
        final SimpleContainer container = new SimpleContainer(rows * 9);
        for (int slot = 0; slot < rows * 9; slot++) {
            this.addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
        this.addStandardInventorySlots(inventory, 8, 31 + rows * 18);
    }

    public int getRowCount() {
        return this.rows;
    }
}
