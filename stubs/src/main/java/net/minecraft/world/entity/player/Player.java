/*
 * Stand-in for the game's Player: a living entity controlled by a person, with its inventory, its own inventory
 * menu and the open menu.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(0);
    public AbstractContainerMenu containerMenu = this.inventoryMenu;

    protected Player(final Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    /**
     * Nothing changes the stand-in player's game mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /**
     * Back to the player's own inventory menu.
     */
    public void closeContainer() {
        this.containerMenu = this.inventoryMenu;
    }
}
