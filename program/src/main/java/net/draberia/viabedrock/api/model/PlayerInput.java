/*
 * Sends the movement keys the player holds on a plugin channel. TYPE writes a var-int 1 and a
 * var-int 2193 as the header, then the flags as one byte. Read rejects any other header before it
 * takes that byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The movement keys the player holds, one bit each.
 */
public record PlayerInput(int flags) {

    /**
     * The keys combine by OR. For example, FORWARD | JUMP is 17, which is sent as the single byte
     * 0x11.
     */
    public static final int FORWARD = 1;
    public static final int BACKWARD = 2;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int JUMP = 16;
    public static final int SNEAK = 32;
    public static final int SPRINT = 64;

    public static final String CHANNEL = "viabedrock:raw_input_v1";
    public static final Type<PlayerInput> TYPE = new Type<>(PlayerInput.class) {
        @Override
        public PlayerInput read(final ByteBuf buffer) {
            // The || short-circuits, so a wrong first value stops the read before the second
            // varint is consumed.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2193) {
                throw new IllegalArgumentException("Unsupported player input");
            }
            return new PlayerInput(buffer.readUnsignedByte());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInput value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2193);
            // writeByte keeps only the low eight bits. The constructor already holds flags to
            // 0x7F, so nothing is lost.
            buffer.writeByte(value.flags);
        }
    };

    public PlayerInput {
        // Seven keys: a bit above SPRINT is no input, so decoding such a byte throws as well.
        if ((flags & ~0x7F) != 0) throw new IllegalArgumentException("Invalid player input flags");
    }
}
