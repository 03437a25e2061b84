package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * Carries the options of one cooking family, both ways: the server's options to the client, a change to the
 * server. The wire format is entirely FurnaceOptions.TYPE.
 */
public record NativeFurnaceOptionsPayload(FurnaceOptions options) implements CustomPacketPayload {
    public static final Type<NativeFurnaceOptionsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_furnace_options"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFurnaceOptionsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> FurnaceOptions.TYPE.write(buffer, payload.options),
        buffer -> new NativeFurnaceOptionsPayload(FurnaceOptions.TYPE.read(buffer))
    );

    @Override
    public Type<NativeFurnaceOptionsPayload> type() {
        return TYPE;
    }
}
