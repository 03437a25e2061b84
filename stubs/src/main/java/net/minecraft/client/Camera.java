/*
 * Stand-in for the game client's Camera: where each frame is rendered from. alignWithEntity places it at the camera
 * entity's eyes, detached from the player in the third person views.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private float xRot;
    private float yRot;
    private Vec3 position = Vec3.ZERO;
    private boolean detached;
    private float fov = 70.0F;

    public void alignWithEntity(final float partialTicks) {
        final Minecraft client = Minecraft.getInstance();
        final Entity entity = client.getCameraEntity();
        this.detached = !client.options.getCameraType().isFirstPerson();
        this.setRotation(entity.getYRot(), entity.getXRot());
        this.setPosition(entity.getEyePosition(partialTicks));
    }

    protected void setRotation(final float yRot, final float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(final Vec3 pos) {
        this.position = pos;
    }
}
