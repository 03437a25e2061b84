/*
 * Wraps one NativeCookingProgress as a Minecraft custom payload on NativeCookingProgress.CHANNEL.
 * The record carries only that progress value.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingProgress;

/**
 * Carries one cooking progress update. The wire format is entirely NativeCookingProgress.TYPE, the codec the translator writes with.
 */
public record NativeCookingProgressPayload(NativeCookingProgress progress) implements CustomPacketPayload {
    /**
     * The channel string is parsed into an Identifier once, when the class initialises, and type()
     * returns that same instance.
     */
    public static final Type<NativeCookingProgressPayload> TYPE = new Type<>(Identifier.parse(NativeCookingProgress.CHANNEL));
    /**
     * Both directions delegate to NativeCookingProgress.TYPE, so this record adds no bytes of its
     * own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingProgressPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingProgress.TYPE.write(buffer, payload.progress),
        buffer -> new NativeCookingProgressPayload(NativeCookingProgress.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingProgressPayload> type() {
        return TYPE;
    }
}
