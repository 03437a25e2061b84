/*
 * Wraps one raw key sample as a custom play payload. MixinKeyboardInput captures the keys before
 * BedrockInputPermissions.filter applies the locks, so this carries the unfiltered keys.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInput;

/**
 * Carries the keys the player holds, before the server's locks filter them, coded by PlayerInput.TYPE.
 */
public record RawInputPayload(PlayerInput input) implements CustomPacketPayload {
    /**
     * The id is PlayerInput.CHANNEL parsed as an identifier, shared with whatever reads this
     * channel.
     */
    public static final Type<RawInputPayload> TYPE = new Type<>(Identifier.parse(PlayerInput.CHANNEL));
    /**
     * PlayerInput.TYPE defines the encoding, and the codec here only moves the input into and out
     * of the record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RawInputPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInput.TYPE.write(buffer, payload.input),
        buffer -> new RawInputPayload(PlayerInput.TYPE.read(buffer))
    );

    @Override
    public Type<RawInputPayload> type() {
        return TYPE;
    }
}
