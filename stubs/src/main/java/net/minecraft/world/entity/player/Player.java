/*
 * Stand-in for the game's Player: a living entity controlled by a person.
 */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class Player extends LivingEntity {

    protected Player(final Level level) {
        super(level);
    }

    public AbstractContainerMenu containerMenu;
    private final Inventory inventory = new Inventory();

    public Inventory getInventory() {
        return this.inventory;
    }
}
