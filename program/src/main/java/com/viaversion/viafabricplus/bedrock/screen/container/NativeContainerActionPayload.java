/*
 * Adapts one NativeContainerAction to the game's custom payload networking, taking both its
 * channel and its byte format from the action class.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerAction;

/**
 * An action of a native screen for the server, as NativeContainerAction.TYPE writes it.
 */
public record NativeContainerActionPayload(NativeContainerAction action) implements CustomPacketPayload {
    /**
     * type() gives back this constant, which is how the networking layer picks CODEC for a payload
     * of this record.
     */
    public static final Type<NativeContainerActionPayload> TYPE = new Type<>(Identifier.parse(NativeContainerAction.CHANNEL));
    /**
     * Write and read both go through NativeContainerAction.TYPE, and the record adds nothing of
     * its own to the bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeContainerActionPayload(NativeContainerAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerActionPayload> type() {
        return TYPE;
    }
}
