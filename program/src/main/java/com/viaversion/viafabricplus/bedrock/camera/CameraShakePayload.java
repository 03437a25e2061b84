/*
 * Wraps one camera shake state as a custom play payload. BedrockCameraShake registers TYPE with
 * CODEC as clientbound and passes each received payload's state to accept, which drops sequences
 * it has already seen.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.CameraShakeState;

/**
 * Carries the running camera shakes and the command that changed them, encoded by CameraShakeState.TYPE.
 */
public record CameraShakePayload(CameraShakeState state) implements CustomPacketPayload {
    /**
     * The id comes from CameraShakeState.CHANNEL, so client and translator agree on the channel
     * through that one constant.
     */
    public static final Type<CameraShakePayload> TYPE = new Type<>(Identifier.parse(CameraShakeState.CHANNEL));
    /**
     * The wire format belongs to CameraShakeState.TYPE, and this codec only wraps and unwraps the
     * record around it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CameraShakePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CameraShakeState.TYPE.write(buffer, payload.state),
        buffer -> new CameraShakePayload(CameraShakeState.TYPE.read(buffer))
    );

    @Override
    public Type<CameraShakePayload> type() {
        return TYPE;
    }
}
