/*
 * Wraps one camera position state as a custom play payload so the networking API can route it by
 * channel. The record only carries the state, and the bytes are read and written by
 * CameraPositionState.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraPositionState;

/**
 * Carries one camera position snapshot, encoded by CameraPositionState.TYPE.
 */
public record CameraPositionPayload(CameraPositionState state) implements CustomPacketPayload {
    /**
     * The payload id is the state's CHANNEL string parsed as an identifier, so packets on that
     * channel decode into this record.
     */
    public static final Type<CameraPositionPayload> TYPE = new Type<>(Identifier.parse(CameraPositionState.CHANNEL));
    /**
     * The codec adds no framing of its own: writing hands the state to TYPE.write, and reading
     * wraps whatever TYPE.read returns.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraPositionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraPositionState.TYPE.write(buffer, payload.state),
        buffer -> new CameraPositionPayload(CameraPositionState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraPositionPayload> type() {
        return TYPE;
    }
}
