/*
 * Carries one player correction from the server, encoded by `PlayerCorrection.TYPE` on its own
 * channel.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerCorrection;

public record PlayerCorrectionPayload(PlayerCorrection correction) implements CustomPacketPayload {
    /**
     * Channel id registered in `BedrockPlayerCorrections`.
     */
    public static final Type<PlayerCorrectionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_correction_v1"));
    /**
     * Writer and reader both delegate to `PlayerCorrection.TYPE`, so they stay symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCorrectionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerCorrection.TYPE.write(buffer, payload.correction),
        buffer -> new PlayerCorrectionPayload(PlayerCorrection.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerCorrectionPayload> type() {
        return TYPE;
    }
}
