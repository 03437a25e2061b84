/*
 * Stand-in for the game's AbstractContainerMenu: an open container's id, slots, carried stack and state id.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(final int containerId, final int slotCount) {
        this.containerId = containerId;
        for (int index = 0; index < slotCount; index++) {
            this.slots.add(new Slot(index, 0, 0));
        }
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(final ItemStack carried) {
        this.carried = carried;
    }

    public int getStateId() {
        return this.stateId;
    }

    public int incrementStateId() {
        return this.stateId = this.stateId + 1 & 32767;
    }
}
