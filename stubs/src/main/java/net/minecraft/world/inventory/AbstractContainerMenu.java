/*
 * Stand-in for the game's AbstractContainerMenu: a menu the server opened, with its id and slots.
 */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    /**
     * A menu with the given number of slots, indexed from 0.
     */
    protected AbstractContainerMenu(final int containerId, final int slots) {
        this.containerId = containerId;
        for (int index = 0; index < slots; index++) {
            this.slots.add(new Slot(index));
        }
    }
}
