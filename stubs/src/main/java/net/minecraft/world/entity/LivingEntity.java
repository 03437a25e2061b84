/*
 * Stand-in for the game's LivingEntity: an entity with movement impulses (xxa sideways, zza forward) and a jump
 * flag.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public float xxa;
    public float zza;
    protected boolean jumping;

    protected LivingEntity(final Level level) {
        super(level);
    }

    public boolean isJumping() {
        return this.jumping;
    }

    public void setJumping(final boolean jumping) {
        this.jumping = jumping;
    }
}
