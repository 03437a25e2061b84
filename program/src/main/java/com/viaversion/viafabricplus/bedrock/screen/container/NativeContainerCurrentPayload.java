/*
 * Wraps a NativeContainerMessage on the channel for format 2. NativeContainerPayload and
 * NativeContainerFamiliesPayload wrap the same message class, and the three records differ only in
 * the channel id and the coder they use.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/**
 * A container program in format 2 (with native actions), as NativeContainerMessage.CURRENT_TYPE writes it.
 */
public record NativeContainerCurrentPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerCurrentPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.CURRENT_CHANNEL));
    /**
     * The same CURRENT_TYPE coder writes and reads, so a message is always decoded in the format
     * its channel names.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerCurrentPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.CURRENT_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerCurrentPayload(NativeContainerMessage.CURRENT_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerCurrentPayload> type() {
        return TYPE;
    }
}
