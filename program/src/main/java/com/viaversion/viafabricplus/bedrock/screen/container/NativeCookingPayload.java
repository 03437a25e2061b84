/*
 * Wraps one NativeCookingMessage as a Minecraft custom payload on NativeCookingMessage.CHANNEL.
 * The record holds no fields beyond the message.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingMessage;

/**
 * Carries one cooking presentation. The wire format is entirely NativeCookingMessage.TYPE, the codec the translator writes with.
 */
public record NativeCookingPayload(NativeCookingMessage message) implements CustomPacketPayload {
    public static final Type<NativeCookingPayload> TYPE = new Type<>(Identifier.parse(NativeCookingMessage.CHANNEL));
    /**
     * The decoder builds a new payload around whatever NativeCookingMessage.TYPE reads, and the
     * encoder writes only the message. Both directions therefore share that one codec's layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeCookingPayload(NativeCookingMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingPayload> type() {
        return TYPE;
    }
}
