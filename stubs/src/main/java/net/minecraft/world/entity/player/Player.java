/*
 * Stand-in for the game's Player: a living entity controlled by a person, with its inventory, its own inventory
 * menu, the open menu and its abilities.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu(0);
    public AbstractContainerMenu containerMenu = this.inventoryMenu;
    private boolean spectator;

    protected Player(final Level level) {
        super(level);
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public boolean isSpectator() {
        return this.spectator;
    }

    public void setSpectator(final boolean spectator) {
        this.spectator = spectator;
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
