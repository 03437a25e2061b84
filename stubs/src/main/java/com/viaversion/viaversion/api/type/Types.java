/*
 * Stand-in for the protocol host's Types: the Java-edition wire types this project reads and writes, with real
 * encodings (var-ints, var-int length-prefixed UTF-8 strings, single-byte booleans).
 */
package com.viaversion.viaversion.api.type;

import com.viaversion.viaversion.api.type.types.VarIntType;
import com.viaversion.viaversion.api.type.types.VarLongType;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Types {
    public static final VarIntType VAR_INT = new VarIntType();
    public static final VarLongType VAR_LONG = new VarLongType();

    public static final Type<Boolean> BOOLEAN = new Type<>(Boolean.class) {
        @Override
        public Boolean read(final ByteBuf buffer) {
            return buffer.readBoolean();
        }

        @Override
        public void write(final ByteBuf buffer, final Boolean value) {
            buffer.writeBoolean(value);
        }
    };

    public static final Type<Short> UNSIGNED_BYTE = new Type<>(Short.class) {
        @Override
        public Short read(final ByteBuf buffer) {
            return buffer.readUnsignedByte();
        }

        @Override
        public void write(final ByteBuf buffer, final Short value) {
            buffer.writeByte(value);
        }
    };

    public static final Type<String> STRING = new Type<>(String.class) {
        @Override
        public String read(final ByteBuf buffer) {
            final int length = VAR_INT.readPrimitive(buffer);
            // Checks the length only against the bytes left, unlike the protocol host's string
            // type, which also rejects strings longer than 32767 characters.
            if (length < 0 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("String length " + length + " out of bounds");
            }
            return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        }

        @Override
        public void write(final ByteBuf buffer, final String value) {
            final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public static final Type<byte[]> REMAINING_BYTES = new Type<>(byte[].class) {
        @Override
        public byte[] read(final ByteBuf buffer) {
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        }

        @Override
        public void write(final ByteBuf buffer, final byte[] value) {
            buffer.writeBytes(value);
        }
    };

    private Types() {
    }
}
