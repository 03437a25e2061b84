/*
 * Adapts a VehiclePrediction to the game's custom payload networking. MixinLocalPlayer builds one
 * from each riding-frame sample and hands it to ClientPlayNetworking.send.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePrediction;

/**
 * Carries one vehicle prediction to the server, coded by VehiclePrediction.TYPE.
 */
public record VehiclePredictionPayload(VehiclePrediction prediction) implements CustomPacketPayload {
    public static final Type<VehiclePredictionPayload> TYPE = new Type<>(Identifier.parse(VehiclePrediction.CHANNEL));
    /**
     * The writer hands the wrapped prediction to VehiclePrediction.TYPE, and the reader wraps what
     * that coder reads in a new record. The record adds nothing to the bytes that coder writes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePrediction.TYPE.write(buffer, payload.prediction),
        buffer -> new VehiclePredictionPayload(VehiclePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionPayload> type() {
        return TYPE;
    }
}
