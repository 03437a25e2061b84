/*
 * Wraps one NativeContainerStatus as a Minecraft custom payload on the
 * NativeContainerStatus.CHANNEL id. The record holds nothing but the status, so all of its bytes
 * come from that status's codec.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerStatus;

/**
 * The server's answer to a native screen's activation, as NativeContainerStatus.TYPE writes it.
 */
public record NativeContainerStatusPayload(NativeContainerStatus status) implements CustomPacketPayload {
    public static final Type<NativeContainerStatusPayload> TYPE = new Type<>(Identifier.parse(NativeContainerStatus.CHANNEL));
    /**
     * Encoding and decoding both go through NativeContainerStatus.TYPE, so any change to that
     * codec changes this payload's format at both ends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerStatusPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerStatus.TYPE.write(buffer, payload.status),
        buffer -> new NativeContainerStatusPayload(NativeContainerStatus.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerStatusPayload> type() {
        return TYPE;
    }
}
