/*
 * Overrides the vanilla camera each frame with a server-driven pose and shake offsets. At the
 * start of `alignWithEntity` it opens a frame in `BedrockCameraPosition`. At the end it hands the
 * vanilla result to `BedrockCameraPosition.frame`, which may replace rotation, position and
 * detachment. It then advances the `BedrockCameraShake` timeline and adds its rotational and
 * positional offsets on top of whatever pose is now in place.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraShake {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Vec3 position;
    @Shadow private boolean detached;
    @Shadow private float fov;

    @Shadow protected abstract void setRotation(float yRot, float xRot);
    @Shadow protected abstract void setPosition(Vec3 pos);

    /**
     * Runs before vanilla alignment so the frame is opened with this tick's partial ticks before
     * `frame` is asked for a pose at the tail.
     */
    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void prepareServerPose(final float partialTicks, final CallbackInfo ci) {
        BedrockCameraPosition.beginFrame(partialTicks);
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void applyServerShake(final float partialTicks, final CallbackInfo ci) {
        // Wraps the vanilla result as the fallback pose. The mode ordinal follows the client
        // camera type, and any type other than first person or front third person maps to
        // `THIRD_PERSON`.
        final CameraPose normal = CameraPose.fromDegrees(
            new CameraPose.Vector((float) this.position.x, (float) this.position.y, (float) this.position.z),
            this.xRot,
            this.yRot,
            this.fov,
            Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON
                ? CameraPositionState.Mode.FIRST_PERSON.ordinal()
                : Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_FRONT
                    ? CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal()
                    : CameraPositionState.Mode.THIRD_PERSON.ordinal()
        );
        final CameraPose pose = BedrockCameraPosition.frame(normal);
        if (pose != null) {
            final CameraPose.Vector angles = pose.orientation().angles();
            // The pose angles are in radians, and dividing by pi/180 turns them into degrees. Yaw
            // is mirrored around 180, so a yaw angle of 0 gives yRot 180, and pitch is negated.
            // `setRotation` takes yaw first.
            this.setRotation(180.0F - angles.y() / 0.017453292F, -angles.x() / 0.017453292F);
            this.setPosition(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
            // Only free and third-person modes detach the camera from the entity; first person
            // leaves `detached` false.
            this.detached = pose.renderingMode() == CameraPositionState.Mode.FREE.ordinal()
                || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON.ordinal()
                || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal();
        }

        // The timeline is advanced before the enabled check, so it keeps moving even while shaking
        // is switched off.
        final CameraShakeTimeline timeline = BedrockCameraShake.advance();
        if (!BedrockCameraShake.enabled()) return;
        final CameraShakeState.Snapshot state = timeline.snapshot();
        if (state.rotational() > 0F) {
            // `offset(1)` holds the rotational channel in radians, and 57.295776 (180/pi) converts
            // it to degrees before it is added to the current rotation.
            final CameraShakeTimeline.Offset rotation = timeline.offset(1);
            final float degrees = 57.295776F;
            this.setRotation(this.yRot + rotation.y() * degrees, this.xRot + rotation.x() * degrees);
        }
        if (state.positional() > 0F) {
            // `offset(0)` holds the positional channel, added in world units to the position after
            // any server pose.
            final CameraShakeTimeline.Offset position = timeline.offset(0);
            this.setPosition(this.position.add(position.x(), position.y(), position.z()));
        }
    }
}
