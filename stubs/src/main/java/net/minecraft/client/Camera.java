/*
 * Stand-in for the game client's Camera: where the view is and where it looks. alignWithEntity places it at the
 * camera entity's eyes each frame; a detached camera shows the player model.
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
        if (entity == null) return;
        this.detached = !client.options.getCameraType().isFirstPerson();
        this.setRotation(entity.getYRot(), entity.getXRot());
        this.setPosition(entity.getEyePosition(partialTicks));
    }

    protected void setRotation(final float yRot, final float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
    }

    protected void setPosition(final Vec3 pos) {
        this.position = pos;
    }

    public Vec3 position() {
        return this.position;
    }

    public boolean isDetached() {
        return this.detached;
    }
}
