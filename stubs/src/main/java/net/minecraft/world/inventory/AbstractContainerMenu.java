/*
 * Stand-in for the game's AbstractContainerMenu: the slots of an open container menu with its id, the stack the
 * cursor carries and its state id. Nothing here changes the state id.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(final int containerId) {
        this.containerId = containerId;
    }

    /**
     * A menu of that many slots over a container of its own, as the menus the add-on only counts.
     */
    protected AbstractContainerMenu(final int containerId, final int slotCount) {
        this(containerId);
        final SimpleContainer container = new SimpleContainer(slotCount);
        for (int index = 0; index < slotCount; index++) {
            this.addSlot(new Slot(container, index, 0, 0));
        }
    }

    protected Slot addSlot(final Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    /**
     * The player's 27 inventory slots, then the 9 hotbar slots, as every container menu ends.
     */
    protected void addStandardInventorySlots(final Container inventory, final int left, final int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, 9 + row * 9 + column, left + column * 18, top + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, left + column * 18, top + 58));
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
}
