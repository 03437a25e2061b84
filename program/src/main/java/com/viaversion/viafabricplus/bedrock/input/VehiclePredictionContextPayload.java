/*
 * Wraps one VehiclePredictionContext so the game's custom payload networking can carry it. The
 * channel name and the byte format both come from the context class, so this record only adapts
 * them to the game's Type and StreamCodec.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

/**
 * Carries the server's vehicle prediction context, coded by VehiclePredictionContext.TYPE.
 */
public record VehiclePredictionContextPayload(VehiclePredictionContext context) implements CustomPacketPayload {
    /**
     * The payload's id is the context's channel string, parsed as an identifier when the class
     * loads. Payloads are matched to this record by that id.
     */
    public static final Type<VehiclePredictionContextPayload> TYPE = new Type<>(Identifier.parse(VehiclePredictionContext.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionContextPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> VehiclePredictionContext.TYPE.write(buffer, payload.context),
        buffer -> new VehiclePredictionContextPayload(VehiclePredictionContext.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionContextPayload> type() {
        return TYPE;
    }
}
