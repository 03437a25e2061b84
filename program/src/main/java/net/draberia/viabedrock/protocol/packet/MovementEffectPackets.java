/*
 * Translates the Bedrock movement-effect packet. It reads the runtime id, effect type, duration
 * and server tick, and throws on trailing bytes. It then finds the entity through EntityTracker
 * and builds a MovementEffect whose frame comes from PlayerPredictionStorage. The effect is stored
 * on the entity. It is sent to the client as a custom payload only when the client has registered
 * the viabedrock:movement_effect_v2 channel; otherwise the packet is cancelled.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class MovementEffectPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.MOVEMENT_EFFECT, null, wrapper -> {
            final long runtimeId = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final int type = wrapper.read(BedrockTypes.VAR_INT);
            final int duration = wrapper.read(BedrockTypes.VAR_INT);
            final long tick = wrapper.read(BedrockTypes.UNSIGNED_VAR_LONG);
            final byte[] remaining = wrapper.read(Types.REMAINING_BYTES);
            if (remaining.length != 0) {
                throw new IllegalArgumentException("Unexpected movement effect fields");
            }

            final Entity entity = wrapper.user().get(EntityTracker.class).getEntityByRid(runtimeId);
            // An unknown runtime id drops the packet without recording any effect.
            if (entity == null) {
                wrapper.cancel();
                return;
            }
            final PlayerPredictionStorage predictions = wrapper.user().get(PlayerPredictionStorage.class);
            // The server tick is converted into the client frame it corresponds to.
            final long frame = predictions.clientFrame(tick);
            final boolean localPlayer = entity == wrapper.user().get(EntityTracker.class).getClientPlayer();
            // Only the local player gets the current input tick and frame; other entities get 0
            // and -1.
            final MovementEffect effect = new MovementEffect(entity.javaId(), type, duration, tick, frame, localPlayer ? predictions.inputTick() : 0, localPlayer ? predictions.inputFrame() : -1);
            // The effect is stored on the entity before the channel check, so it is kept even when
            // nothing is sent.
            entity.setMovementEffect(effect);
            if (wrapper.user().get(ChannelStorage.class).hasChannel("viabedrock:movement_effect_v2")) {
                // The same wrapper is reused: its type becomes a custom payload, and the channel
                // name is written before the effect data.
                wrapper.setPacketType(ClientboundPackets26_3.CUSTOM_PAYLOAD);
                wrapper.write(Types.STRING, "viabedrock:movement_effect_v2");
                wrapper.write(MovementEffect.TYPE, effect);
            } else {
                wrapper.cancel();
            }
        });
    }

    private MovementEffectPackets() {
    }

}
