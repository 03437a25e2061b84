/*
 * Adapts NativeContainerData to the game's custom payload networking. Channel and byte format both
 * come from the data class, and the record only ties them to a Type and a StreamCodec.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerData;

/**
 * New container data for the native screen shown, as NativeContainerData.TYPE writes it.
 */
public record NativeContainerDataPayload(NativeContainerData data) implements CustomPacketPayload {
    /**
     * Parsed once when the class loads; payloads of this record are known by this id.
     */
    public static final Type<NativeContainerDataPayload> TYPE = new Type<>(Identifier.parse(NativeContainerData.CHANNEL));
    /**
     * Reading builds a fresh record around what NativeContainerData.TYPE reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerDataPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerData.TYPE.write(buffer, payload.data),
        buffer -> new NativeContainerDataPayload(NativeContainerData.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerDataPayload> type() {
        return TYPE;
    }
}
