/*
 * Stand-in for the game's Player: a living entity controlled by a person.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;

public abstract class Player extends LivingEntity {

    protected Player(final Level level) {
        super(level);
    }

    /**
     * The player's own menu, and the menu that is open: the own one while no other is.
     */
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = this.inventoryMenu;
}
