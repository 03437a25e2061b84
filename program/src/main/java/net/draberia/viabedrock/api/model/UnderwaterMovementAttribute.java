/*
 * Carries one entity's underwater movement speed on a plugin channel. TYPE writes the var-int 1
 * and 2193 header, the entity id as a var-int, then the speed as a float. Read checks the header
 * before decoding the rest.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * Carries an entity's underwater movement speed. The header follows the other add-on payloads:
 * version 1, then 2193.
 */
public record UnderwaterMovementAttribute(int entityId, float speed) {

    public static final String CHANNEL = "viabedrock:underwater_movement_v1";
    public static final Type<UnderwaterMovementAttribute> TYPE = new Type<>(UnderwaterMovementAttribute.class) {
        @Override
        public UnderwaterMovementAttribute read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported underwater movement");
            }
            // The entity id is read before the float, matching the order in which write emits
            // them.
            return new UnderwaterMovementAttribute(Types.VAR_INT.readPrimitive(buffer), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final UnderwaterMovementAttribute value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            // Netty writes the float as four big-endian bytes holding its IEEE 754 bits, which
            // readFloat reads back unchanged.
            buffer.writeFloat(value.speed);
        }
    };
}
