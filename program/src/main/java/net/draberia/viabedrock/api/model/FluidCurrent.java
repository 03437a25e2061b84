/*
 * Sums flow contributions from repeated accumulate calls and then adds that sum, reduced to a unit
 * direction and scaled by a strength, onto a motion vector. The sum persists between uses, so
 * reset must be called before a new set of contributions is gathered.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

public final class FluidCurrent {

    public static final float WATER_STRENGTH = 0.014F;
    public static final float LAVA_STRENGTH = 0.0035F;

    private float x;
    private float y;
    private float z;

    public void reset() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    public void accumulate(float x, float y, float z) {
        this.x += x;
        this.y += y;
        this.z += z;
    }

    public Position3f apply(final Position3f motion, final float strength) {
        // A zero sum returns the given motion object itself.
        final float squaredLength = this.x * this.x + this.y * this.y + this.z * this.z;
        if (squaredLength <= 0.0F) {
            return motion;
        }

        final float length = (float) Math.sqrt(squaredLength);
        // Sums shorter than 0.0001 contribute nothing, though a new Position3f is still built.
        // Example: a sum of (3, 0, 4) has length 5, so with WATER_STRENGTH the motion gains
        // (0.0084, 0, 0.0112).
        final boolean normalize = length >= 0.0001F;
        final float normalizedX = normalize ? this.x / length : 0.0F;
        final float normalizedY = normalize ? this.y / length : 0.0F;
        final float normalizedZ = normalize ? this.z / length : 0.0F;
        return new Position3f(normalizedX * strength + motion.x(), normalizedY * strength + motion.y(), normalizedZ * strength + motion.z());
    }

}
