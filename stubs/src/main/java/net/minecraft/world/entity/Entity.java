/*
 * Stand-in for the game's Entity: an id in a level.
 */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final Level level;
    private int id;

    protected Entity(final Level level) {
        this.level = level;
    }

    public int getId() {
        return this.id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public Level level() {
        return this.level;
    }

    private Vec3 deltaMovement = Vec3.ZERO;

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(final double x, final double y, final double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }
}
