/*
 * Wraps a NativeBlockIdentifiers message as a custom packet payload on the
 * viabedrock:block_identifiers channel. Its codec hands writing and reading entirely to
 * NativeBlockIdentifiers.TYPE, so the payload adds no framing of its own and both sides must use
 * the same message format.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;

public record NativeBlockIdentifiersPayload(NativeBlockIdentifiers message) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<NativeBlockIdentifiersPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:block_identifiers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBlockIdentifiersPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeBlockIdentifiers.TYPE.write(buffer, payload.message),
        buffer -> new NativeBlockIdentifiersPayload(NativeBlockIdentifiers.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<NativeBlockIdentifiersPayload> type() {
        return TYPE;
    }
}
