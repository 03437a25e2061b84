/*
 * Stand-in for the game's ChestMenu: the menu of a chest, barrel or ender chest with its row count.
 */
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    private final int rows;

    public ChestMenu(final int containerId, final int rows) {
        super(containerId, rows * 9 + 36);
        this.rows = rows;
    }

    public int getRowCount() {
        return this.rows;
    }
}
