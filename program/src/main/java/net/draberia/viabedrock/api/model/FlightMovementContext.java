/*
 * Carries one entity id over a plugin channel as three varints: the constants 1 and 2193, then the
 * id. read throws unless the first two varints are exactly that pair, so write has to keep
 * emitting them first and in that order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Marks an entity whose flight follows Bedrock rules. The header follows the other add-on
 * payloads: version 1, then 2193.
 */
public record FlightMovementContext(int entityId) {

    public static final String CHANNEL = "viabedrock:flight_movement_v1";
    public static final Type<FlightMovementContext> TYPE = new Type<>(FlightMovementContext.class) {
        @Override
        public FlightMovementContext read(final ByteBuf buffer) {
            // The || short-circuits, so the second varint is read only when the first is 1. Either
            // mismatch throws before the entity id is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported flight movement");
            }
            return new FlightMovementContext(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final FlightMovementContext value) {
            // These two header values must stay in step with the check in read.
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
        }
    };
}
