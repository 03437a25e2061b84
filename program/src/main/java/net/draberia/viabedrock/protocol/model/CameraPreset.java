package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * A camera preset from the CAMERA_PRESETS packet. Every component after the names is null when its presence flag on
 * the wire is false, and is then taken from the parent preset. audioListener 1 makes the player the listener.
 * The components are the preset's fields that this translator reads, in their protocol 2193 wire order.
 */
public record CameraPreset(String identifier, String parent, Float posX, Float posY, Float posZ, Float rotX, Float rotY, Integer audioListener, Boolean playerEffects) {

    /**
     * An unsigned var-int count, then the presets. The count is capped at 4096 before the list is allocated.
     */
    public static final Type<List<CameraPreset>> LIST_TYPE = new Type<>(List.class) {
        @Override
        public List<CameraPreset> read(final ByteBuf b) {
            final int count = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(b);
            if (count < 0 || count > 4096) throw new IllegalArgumentException("Too many camera presets");
            final List<CameraPreset> presets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                final String identifier = BedrockTypes.STRING.read(b);
                final String parent = BedrockTypes.STRING.read(b);
                final Float posX = optional(b, ByteBuf::readFloatLE);
                final Float posY = optional(b, ByteBuf::readFloatLE);
                final Float posZ = optional(b, ByteBuf::readFloatLE);
                final Float rotX = optional(b, ByteBuf::readFloatLE);
                final Float rotY = optional(b, ByteBuf::readFloatLE);
                // Read and dropped, as the translator uses none of them: fields 7-17 and 20-23 of the preset.
                skip(b, 4, 1, 8, 8, 1, 4, 8, 12, 4, 4, 4);
                final Integer audioListener = optional(b, v -> (int) v.readUnsignedByte());
                final Boolean playerEffects = optional(b, ByteBuf::readBoolean);
                if (b.readBoolean()) {
                    optional(b, BedrockTypes.STRING::read);
                    skip(b, 1, 8, 4);
                }
                skip(b, 1);
                b.readBoolean();
                skip(b, 8);
                presets.add(new CameraPreset(identifier, parent, posX, posY, posZ, rotX, rotY, audioListener, playerEffects));
            }
            return presets;
        }

        @Override
        public void write(final ByteBuf b, final List<CameraPreset> presets) {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, presets.size());
            for (final CameraPreset p : presets) {
                BedrockTypes.STRING.write(b, p.identifier);
                BedrockTypes.STRING.write(b, p.parent);
                for (final Float value : new Float[]{p.posX, p.posY, p.posZ, p.rotX, p.rotY}) {
                    optional(b, value, ByteBuf::writeFloatLE);
                }
                // The dropped fields go out absent, and the plain bool (field 22) false.
                b.writeZero(11);
                optional(b, p.audioListener, ByteBuf::writeByte);
                optional(b, p.playerEffects, ByteBuf::writeBoolean);
                b.writeZero(4);
            }
        }
    };

    private static <T> T optional(final ByteBuf b, final Function<ByteBuf, T> reader) {
        return b.readBoolean() ? reader.apply(b) : null;
    }

    /**
     * One optional field per size: a presence flag, then that many bytes when it is true.
     */
    private static void skip(final ByteBuf b, final int... sizes) {
        for (final int size : sizes) {
            optional(b, v -> v.skipBytes(size));
        }
    }

    private static <T> void optional(final ByteBuf b, final T value, final BiConsumer<ByteBuf, T> writer) {
        b.writeBoolean(value != null);
        if (value != null) writer.accept(b, value);
    }

    /**
     * This preset with every missing component taken from parent.
     */
    public CameraPreset inherit(final CameraPreset parent) {
        return new CameraPreset(this.identifier, this.parent,
            pick(this.posX, parent.posX), pick(this.posY, parent.posY), pick(this.posZ, parent.posZ),
            pick(this.rotX, parent.rotX), pick(this.rotY, parent.rotY),
            pick(this.audioListener, parent.audioListener), pick(this.playerEffects, parent.playerEffects));
    }

    private static <T> T pick(final T own, final T inherited) {
        return own != null ? own : inherited;
    }
}
