/*
 * Wraps one entity's flight movement context as a custom play payload. Its bytes are written and
 * read by FlightMovementContext.TYPE, and this record only adds the channel identity.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.FlightMovementContext;

/**
 * Carries one entity's flight context, encoded by FlightMovementContext.TYPE.
 */
public record FlightMovementPayload(FlightMovementContext context) implements CustomPacketPayload {
    /**
     * Parsing FlightMovementContext.CHANNEL ties this payload type to the channel string the model
     * declares.
     */
    public static final Type<FlightMovementPayload> TYPE = new Type<>(Identifier.parse(FlightMovementContext.CHANNEL));
    /**
     * Both directions delegate to FlightMovementContext.TYPE, so a format change there needs no
     * change here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightMovementPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> FlightMovementContext.TYPE.write(buffer, payload.context),
        buffer -> new FlightMovementPayload(FlightMovementContext.TYPE.read(buffer))
    );

    @Override
    public Type<FlightMovementPayload> type() {
        return TYPE;
    }
}
