/*
 * Carries one movement effect from the server, encoded and decoded by `MovementEffect.TYPE` under
 * its own channel id.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.MovementEffect;

public record MovementEffectPayload(MovementEffect effect) implements CustomPacketPayload {
    /**
     * Channel id the receivers in `BedrockMovementEffects` listen on.
     */
    public static final Type<MovementEffectPayload> TYPE = new Type<>(Identifier.parse("viabedrock:movement_effect_v2"));
    /**
     * Reading must mirror writing, because both sides delegate to the same type.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MovementEffectPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> MovementEffect.TYPE.write(buffer, payload.effect),
        buffer -> new MovementEffectPayload(MovementEffect.TYPE.read(buffer))
    );

    @Override
    public Type<MovementEffectPayload> type() {
        return TYPE;
    }
}
