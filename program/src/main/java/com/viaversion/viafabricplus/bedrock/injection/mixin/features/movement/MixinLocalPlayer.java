package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.input.BedrockVehiclePredictions;
import com.viaversion.viafabricplus.bedrock.input.VehiclePredictionPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.player.LocalPlayer;
import net.draberia.viabedrock.api.model.VehiclePrediction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayer {
    /**
     * Counts the player's riding frames across players and connections, so the frames a session
     * sees always increase.
     */
    @Unique
    private static long bedrockVehicleFrame;

    /**
     * Each riding frame, after the vehicle has moved, its sample goes to the server.
     */
    @Inject(method = "rideTick", at = @At("TAIL"))
    private void sendVehiclePrediction(final CallbackInfo ci) {
        final VehiclePrediction prediction = BedrockVehiclePredictions.capture((LocalPlayer) (Object) this, bedrockVehicleFrame++);
        if (prediction != null) {
            ClientPlayNetworking.send(new VehiclePredictionPayload(prediction));
        }
    }
}
