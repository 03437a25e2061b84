/*
 * Wraps one NativeContainerMessage so that a workstation container program can travel as a
 * Minecraft custom payload on the workstations channel. The record holds only the message.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

/**
 * A container program in format 4 (with the menu's container data), as NativeContainerMessage.WORKSTATIONS_TYPE writes it.
 */
public record NativeContainerWorkstationsPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerWorkstationsPayload> TYPE = new Type<>(Identifier.parse(NativeContainerMessage.WORKSTATIONS_CHANNEL));
    /**
     * This codec uses WORKSTATIONS_TYPE in both directions, so the channel id in TYPE and this
     * codec must stay paired. The payload adds no framing of its own around the message.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerWorkstationsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.WORKSTATIONS_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerWorkstationsPayload(NativeContainerMessage.WORKSTATIONS_TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerWorkstationsPayload> type() {
        return TYPE;
    }
}
