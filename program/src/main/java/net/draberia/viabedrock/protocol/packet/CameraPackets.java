/*
 * Handles three clientbound Bedrock camera packets: presets, shake and instruction. Each handler
 * cancels the packet, so nothing is passed on as is. It then reads the fields and throws if any
 * bytes are left over. Finally it hands the result to the connection's CameraEffectsStorage. An
 * IllegalArgumentException raised while building or applying the camera data is logged as a
 * warning and the data is dropped. The trailing-bytes check throws outside those try blocks, so it
 * propagates out of the handler.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.type.Types;

import java.util.List;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CameraShakeAction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CameraShakeType;
import net.draberia.viabedrock.protocol.model.CameraInstruction;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.CameraPresetRegistry;
import net.draberia.viabedrock.protocol.storage.CameraEffectsStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class CameraPackets {

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_PRESETS, null, wrapper -> {
            // Cancelling first means the packet is never forwarded, even when a later step returns
            // early or throws.
            wrapper.cancel();
            final List<CameraPreset> presets = wrapper.read(CameraPreset.LIST_TYPE);
            final byte[] remaining = wrapper.read(Types.REMAINING_BYTES);
            // Leftover bytes mean the packet layout differs from what is read here, so the whole
            // packet is refused rather than half applied.
            if (remaining.length != 0) {
                throw new IllegalArgumentException("Unexpected camera preset fields");
            }
            try {
                // The registry is built from the whole list, and presets it cannot resolve are
                // only reported, so the rest still take effect.
                final CameraPresetRegistry registry = new CameraPresetRegistry(presets);
                wrapper.user().get(CameraEffectsStorage.class).setPresets(registry);
                if (!registry.unresolved().isEmpty()) {
                    ViaBedrock.getPlatform().getLogger().warning("Unresolved camera presets: " + registry.unresolved());
                }
            } catch (final IllegalArgumentException e) {
                // An invalid preset list leaves the storage without the new registry, because
                // setPresets is skipped when the constructor throws.
                ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera presets: " + e.getMessage());
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_SHAKE, null, wrapper -> {
            wrapper.cancel();
            final float intensity = wrapper.read(BedrockTypes.FLOAT_LE);
            final float duration = wrapper.read(BedrockTypes.FLOAT_LE);
            final int type = wrapper.read(Types.UNSIGNED_BYTE);
            final int action = wrapper.read(Types.UNSIGNED_BYTE);
            final byte[] remaining = wrapper.read(Types.REMAINING_BYTES);
            if (remaining.length != 0) {
                throw new IllegalArgumentException("Unexpected camera shake fields");
            }
            // Stopping sends a command with zero type, intensity and duration, since only the stop
            // flag matters.
            if (action == CameraShakeAction.Stop.getValue()) {
                wrapper.user().get(CameraEffectsStorage.class).applyShake(new CameraShakeState.Command(true, 0, 0, 0));
            } else if (action == CameraShakeAction.Add.getValue()) {
                // An add with an unknown shake type or a non-finite or non-positive value is
                // dropped silently; for example, intensity 0.5 with duration 0 returns here.
                // Actions other than Stop and Add do nothing.
                if (CameraShakeType.getByValue(type) == null || !Float.isFinite(intensity) || intensity <= 0 || !Float.isFinite(duration) || duration <= 0) {
                    return;
                }
                try {
                    wrapper.user().get(CameraEffectsStorage.class).applyShake(new CameraShakeState.Command(false, type, intensity, duration));
                } catch (final IllegalArgumentException e) {
                    ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera shake: " + e.getMessage());
                }
            }
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, null, wrapper -> {
            wrapper.cancel();
            final CameraInstruction instruction = wrapper.read(CameraInstruction.TYPE);
            final byte[] remaining = wrapper.read(Types.REMAINING_BYTES);
            if (remaining.length != 0) {
                throw new IllegalArgumentException("Unexpected camera instruction fields");
            }
            try {
                // The storage may reject the instruction, and catching that keeps the connection's
                // packet handling going.
                wrapper.user().get(CameraEffectsStorage.class).apply(instruction);
            } catch (final IllegalArgumentException e) {
                ViaBedrock.getPlatform().getLogger().warning("Ignoring invalid camera effect: " + e.getMessage());
            }
        });
    }

    private CameraPackets() {
    }

}
