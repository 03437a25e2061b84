package net.draberia.viabedrock.api.model;

/**
 * One camera placement: position, orientation, field of view in degrees and the rendering mode (a
 * CameraPositionState.Mode ordinal). The orientation is the game camera's rotation: yaw turned about y by
 * π - yaw, then pitch about x by -pitch, in radians.
 */
public record CameraPose(Vector position, Quaternion orientation, float fov, int renderingMode) {

    private static final float RADIANS = (float) (Math.PI / 180.0);

    /**
     * Builds the pose from the game's angles in degrees, as the camera holds them.
     */
    public static CameraPose fromDegrees(final Vector position, final float pitch, final float yaw, final float fov, final int renderingMode) {
        return new CameraPose(position, Quaternion.rotationYX((float) Math.PI - yaw * RADIANS, -pitch * RADIANS), fov, renderingMode);
    }

    public record Vector(float x, float y, float z) {
        public static final Vector ZERO = new Vector(0.0F, 0.0F, 0.0F);

        public Vector add(final Vector other) {
            return new Vector(this.x + other.x, this.y + other.y, this.z + other.z);
        }

        public Vector subtract(final Vector other) {
            return new Vector(this.x - other.x, this.y - other.y, this.z - other.z);
        }

        public Vector lerp(final Vector to, final float t) {
            return new Vector(this.x + (to.x - this.x) * t, this.y + (to.y - this.y) * t, this.z + (to.z - this.z) * t);
        }
    }

    public record Quaternion(float x, float y, float z, float w) {

        /**
         * The rotation by angleY about y, then angleX about x (radians).
         */
        public static Quaternion rotationYX(final float angleY, final float angleX) {
            final float sx = (float) Math.sin(angleX * 0.5F);
            final float cx = (float) Math.cos(angleX * 0.5F);
            final float sy = (float) Math.sin(angleY * 0.5F);
            final float cy = (float) Math.cos(angleY * 0.5F);
            return new Quaternion(cy * sx, sy * cx, -sy * sx, cy * cx);
        }

        /**
         * The angles about x, y and z (radians) that rotate about y, then x, then z to this orientation.
         */
        public Vector angles() {
            return new Vector(
                (float) Math.asin(Math.max(-1.0F, Math.min(1.0F, -2.0F * (this.y * this.z - this.w * this.x)))),
                (float) Math.atan2(this.x * this.z + this.y * this.w, 0.5F - this.y * this.y - this.x * this.x),
                (float) Math.atan2(this.y * this.x + this.w * this.z, 0.5F - this.x * this.x - this.z * this.z)
            );
        }

        /**
         * Spherical interpolation along the shorter arc; t 0 gives this, 1 gives to.
         */
        public Quaternion slerp(final Quaternion to, final float t) {
            float dot = this.x * to.x + this.y * to.y + this.z * to.z + this.w * to.w;
            final float sign = dot < 0.0F ? -1.0F : 1.0F;
            dot = Math.abs(dot);
            float from = 1.0F - t;
            float toward = t * sign;
            if (dot < 0.9995F) {
                final double angle = Math.acos(dot);
                final double sine = Math.sin(angle);
                from = (float) (Math.sin((1.0F - t) * angle) / sine);
                toward = (float) (Math.sin(t * angle) / sine) * sign;
            }
            final float x = from * this.x + toward * to.x;
            final float y = from * this.y + toward * to.y;
            final float z = from * this.z + toward * to.z;
            final float w = from * this.w + toward * to.w;
            final float length = (float) Math.sqrt(x * x + y * y + z * z + w * w);
            return new Quaternion(x / length, y / length, z / length, w / length);
        }
    }
}
