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

    /**
     * The stand-in's entities don't move: eyes at the origin, looking level along z (pitch and yaw 0).
     */
    public Vec3 getEyePosition(final float partialTick) {
        return Vec3.ZERO;
    }

    public float getXRot() {
        return 0.0F;
    }

    public float getYRot() {
        return 0.0F;
    }
}
