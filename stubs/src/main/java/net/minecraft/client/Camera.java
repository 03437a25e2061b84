/*
 * Stand-in for the game client's Camera: where the view is and where it looks; a detached camera shows the player
 * model. The game places it at the camera entity's eyes in alignWithEntity each frame; the stand-in renders no
 * frames, so that does nothing here.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private float xRot;
    private float yRot;
    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private float fov = 70.0F;

    public void alignWithEntity(final float partialTicks) {
    }

    protected void setRotation(final float yRot, final float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
    }

    protected void setPosition(final Vec3 pos) {
        this.position = pos;
    }
}
