/*
 * Replaces parts of the local player's flight and swim movement with Bedrock rules while connected
 * to a Bedrock server. applies is the gate that every other method checks first. retainSwimming
 * and isJumping swap in Bedrock-side values. applySwimmingControl and applyInput rewrite only the
 * vertical component of delta movement and leave x and z as they were.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FlightMovement;
import net.draberia.viabedrock.api.model.WaterMovement;

public final class BedrockFlightPhysics {

    private BedrockFlightPhysics() {
    }

    /**
     * All five must hold: a Bedrock connection, flying abilities, the camera on this player rather
     * than another entity, not riding, and a flight context stored for the player's id.
     */
    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection()
            && player.getAbilities().flying
            && Minecraft.getInstance().getCameraEntity() == player
            && !player.isPassenger()
            && BedrockMovementEffects.flightContext(player.getId()) != null;
    }

    /**
     * While Bedrock flight applies, the actor-reported swimming flag replaces the Java value; in
     * every other case the original passes through.
     */
    public static boolean retainSwimming(final Player player, final boolean original, final boolean actorSwimming) {
        return player instanceof LocalPlayer && applies((LocalPlayer) player) ? actorSwimming : original;
    }

    public static boolean isJumping(final Player player) {
        // The Java jump state and whether Bedrock flight applies are both handed to
        // FlightMovement, which decides the result.
        return FlightMovement.isJumping(player.isJumping(), player instanceof LocalPlayer localPlayer && applies(localPlayer));
    }

    public static void applySwimmingControl(final LocalPlayer player) {
        // Velocity is untouched unless the player is swimming in water with Bedrock flight active,
        // and a jumping player is also skipped.
        if (!applies(player) || !player.isSwimming() || !player.isInWater() || isJumping(player)) {
            return;
        }

        // The block at eye position, with partial tick 0, supplies the air and liquid flags given
        // to swimmingVertical.
        final BlockState material = player.level().getBlockState(BlockPos.containing(player.getEyePosition(0.0F)));
        final Vec3 motion = player.getDeltaMovement();
        final float vertical = WaterMovement.swimmingVertical(
            (float) motion.y,
            WaterMovement.swimmingLookY(player.getXRot(), player.xRotO),
            true,
            true,
            material.isAir(),
            material.liquid(),
            false
        );
        player.setDeltaMovement(motion.x, vertical, motion.z);
    }

    public static void applyInput(final LocalPlayer player) {
        if (!applies(player)) {
            return;
        }

        ((IBedrockFlightMotion) player).viaFabricPlusBedrock$prepareFlightInput(player.xxa, player.zza);
        final Vec3 motion = player.getDeltaMovement();
        // The new vertical speed comes from the current y speed, the strafe and forward input, the
        // jump and sneak key states and the per-player flight context.
        final float vertical = FlightMovement.verticalInput(
            (float) motion.y,
            player.xxa,
            player.zza,
            true,
            player.input.keyPresses.jump(),
            player.input.keyPresses.shift(),
            false,
            false,
            BedrockMovementEffects.flightContext(player.getId())
        );
        player.setDeltaMovement(motion.x, vertical, motion.z);
    }

}
