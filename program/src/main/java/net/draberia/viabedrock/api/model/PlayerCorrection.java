/*
 * Defines a movement correction record and its wire codec. The codec writes format 1, the fixed
 * value 2193, the entity id, the teleport id, the tick as a varlong and the ground flag; read
 * expects the same order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Carries an authoritative movement correction.
 */
public record PlayerCorrection(int entityId, int teleportId, long tick, boolean onGround) {

    public static final String CHANNEL = "viabedrock:player_correction_v1";
    public static final Type<PlayerCorrection> TYPE = new Type<>(PlayerCorrection.class) {
        @Override
        public PlayerCorrection read(final ByteBuf buffer) {
            // The format and the fixed value are checked before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported player correction");
            }
            // Java evaluates the arguments left to right, so the fields are read in the order
            // write emits them.
            return new PlayerCorrection(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    buffer.readBoolean()
            );
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerCorrection value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.VAR_INT.writePrimitive(buffer, value.teleportId);
            Types.VAR_LONG.writePrimitive(buffer, value.tick);
            buffer.writeBoolean(value.onGround);
        }
    };

    public PlayerCorrection {
        // A teleport id of zero and a negative tick are rejected here, so decoding such a payload
        // throws as well.
        if (teleportId == 0 || tick < 0) {
            throw new IllegalArgumentException("Invalid player correction identity");
        }
    }
}
