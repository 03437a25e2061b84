/*
 * Replaces vanilla fluid-current handling with the protocol's FluidCurrent while connected to
 * Bedrock. Each accumulator owns its own FluidCurrent, which is reset together with the vanilla
 * state. Current vectors are fed into it instead of the vanilla sum, and applyTo lets it compute
 * the entity's new motion. On other connections all three vanilla methods run unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FluidCurrent;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityFluidInteraction.CurrentAccumulator.class)
public abstract class MixinEntityFluidInteraction_CurrentAccumulator {
    @Unique
    private final FluidCurrent bedrockCurrent = new FluidCurrent();

    @Inject(method = "reset", at = @At("RETURN"))
    private void resetBedrockCurrent(final CallbackInfo ci) {
        // Resetting after the vanilla reset keeps the Bedrock sum in step, so currents from one
        // pass are not carried into the next.
        bedrockCurrent.reset();
    }

    @Inject(method = "accumulate", at = @At("HEAD"), cancellable = true)
    private void accumulateBedrockCurrent(final Vec3 current, final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            // The vector is narrowed to floats and added to the Bedrock sum, and the vanilla
            // accumulation is skipped so the current is not counted twice.
            bedrockCurrent.accumulate((float) current.x, (float) current.y, (float) current.z);
            ci.cancel();
        }
    }

    @Inject(method = "applyTo", at = @At("HEAD"), cancellable = true)
    private void applyBedrockCurrent(final Entity entity, final double strength, final CallbackInfo ci) {
        if (BedrockInputPermissions.isBedrockConnection()) {
            final var motion = entity.getDeltaMovement();
            final var enteringMotion = new Position3f((float) motion.x, (float) motion.y, (float) motion.z);
            // The entity's motion, narrowed to floats, is passed in together with the strength,
            // and FluidCurrent returns the motion to use.
            final var result = bedrockCurrent.apply(enteringMotion, (float) strength);
            // The motion is set only when a different object comes back, so an unchanged result
            // leaves the entity's double-precision motion untouched rather than rounding it to
            // floats.
            if (result != enteringMotion) {
                entity.setDeltaMovement(result.x(), result.y(), result.z());
            }
            ci.cancel();
        }
    }
}
