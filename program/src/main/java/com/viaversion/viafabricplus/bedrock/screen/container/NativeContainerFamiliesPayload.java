/*
 * Wraps a NativeContainerMessage on the channel for format 3. The record's shape matches the
 * format 1 and format 2 records, so only FAMILIES_CHANNEL and FAMILIES_TYPE tell a format 3
 * message apart from them.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/**
 * A container program in format 3 (every kind without data), as NativeContainerMessage.FAMILIES_TYPE writes it.
 */
public record NativeContainerFamiliesPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerFamiliesPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.FAMILIES_CHANNEL));
    /**
     * Writing hands the wrapped message to FAMILIES_TYPE, not to the format 1 or format 2 coder.
     * Changing the coder without the channel would decode a message in another format than its
     * channel names.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerFamiliesPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.FAMILIES_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerFamiliesPayload(NativeContainerMessage.FAMILIES_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerFamiliesPayload> type() {
        return TYPE;
    }
}
