/*
 * Wraps a NativeContainerMessage on the plain CHANNEL for format 1. It is the format 1 member of
 * three records of the same shape, which are told apart by channel id and coder.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/**
 * A container program in format 1 (no native actions), as NativeContainerMessage.TYPE writes it.
 */
public record NativeContainerPayload(NativeContainerMessage message) implements CustomPacketPayload {
    /**
     * The id comes from NativeContainerMessage.CHANNEL, not from CURRENT_CHANNEL or
     * FAMILIES_CHANNEL, which the other two formats use.
     */
    public static final Type<NativeContainerPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerPayload(NativeContainerMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerPayload> type() {
        return TYPE;
    }
}
