/*
 * Holds static Bedrock codecs built on ViaVersion's Type. The unsigned var-int and var-long are
 * used as they are; the signed var-int wraps the unsigned one with zigzag; the string puts its
 * byte length as an unsigned var-int before the UTF-8 bytes; the optional position writes a
 * presence flag before its floats. Each read mirrors its write, so a value written and read back
 * comes out equal.
 */
package net.draberia.viabedrock.protocol.types;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.types.VarIntType;
import com.viaversion.viaversion.api.type.types.VarLongType;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The Bedrock wire types. Bedrock numbers are little-endian; its signed var-ints are zigzag encoded, so small
 * negative values stay short, and its strings carry an unsigned var-int byte length.
 */
public final class BedrockTypes {

    /**
     * ViaVersion's plain var-int, seven bits per byte with the low groups first and no sign
     * handling, so a negative int always takes the full five bytes.
     */
    public static final VarIntType UNSIGNED_VAR_INT = new VarIntType();
    public static final VarLongType UNSIGNED_VAR_LONG = new VarLongType();

    /**
     * Zigzag: 0, -1, 1, -2 travel as 0, 1, 2, 3.
     */
    public static final VarIntType VAR_INT = new VarIntType() {
        @Override
        public int readPrimitive(final ByteBuf buffer) {
            final int raw = super.readPrimitive(buffer);
            // Undoes the zigzag: the low bit is the sign and the rest the magnitude. Example: raw
            // 3 gives 3 >>> 1 = 1 and -(3 & 1) = -1, and 1 ^ -1 = -2.
            return raw >>> 1 ^ -(raw & 1);
        }

        @Override
        public void writePrimitive(final ByteBuf buffer, final int value) {
            // Encodes in zigzag: value >> 31 is all ones for a negative value and zero otherwise.
            // Example: -2 << 1 = -4, -2 >> 31 = -1, and -4 ^ -1 = 3.
            super.writePrimitive(buffer, value << 1 ^ value >> 31);
        }
    };

    public static final Type<Float> FLOAT_LE = new Type<>(Float.class) {
        @Override
        public Float read(final ByteBuf buffer) {
            return buffer.readFloatLE();
        }

        @Override
        public void write(final ByteBuf buffer, final Float value) {
            buffer.writeFloatLE(value);
        }
    };

    public static final Type<String> STRING = new Type<>(String.class) {
        @Override
        public String read(final ByteBuf buffer) {
            final int length = UNSIGNED_VAR_INT.readPrimitive(buffer);
            // A length above Integer.MAX_VALUE reads as a negative int, and a length longer than
            // what is left would run past the packet; both are rejected before anything is read,
            // and the message prints the length as unsigned.
            if (length < 0 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("String length " + Integer.toUnsignedString(length) + " out of bounds");
            }
            return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        }

        @Override
        public void write(final ByteBuf buffer, final String value) {
            // The prefix counts UTF-8 bytes, not chars: "é" is one char but two bytes, so its
            // prefix is 2.
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            UNSIGNED_VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    /**
     * A presence flag, then three little-endian floats.
     */
    public static final Type<Position3f> OPTIONAL_POSITION_3F = new Type<>(Position3f.class) {
        @Override
        public Position3f read(final ByteBuf buffer) {
            // Without the flag, nothing else is read and null stands for the missing position.
            return buffer.readBoolean() ? new Position3f(buffer.readFloatLE(), buffer.readFloatLE(), buffer.readFloatLE()) : null;
        }

        @Override
        public void write(final ByteBuf buffer, final Position3f value) {
            // A null position is written as one false byte with no floats after it.
            buffer.writeBoolean(value != null);
            if (value != null) {
                buffer.writeFloatLE(value.x()).writeFloatLE(value.y()).writeFloatLE(value.z());
            }
        }
    };

    /**
     * Only the static constants are used; no instance is made.
     */
    private BedrockTypes() {
    }

}
