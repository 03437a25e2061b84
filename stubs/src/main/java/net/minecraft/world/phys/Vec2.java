/*
 * Stand-in for the game's Vec2: an immutable vector of two floats.
 */
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * A zero vector stays zero.
     */
    public Vec2 normalized() {
        final float length = (float) Math.sqrt(this.x * this.x + this.y * this.y);
        return length < 1.0E-4F ? new Vec2(0.0F, 0.0F) : new Vec2(this.x / length, this.y / length);
    }
}
