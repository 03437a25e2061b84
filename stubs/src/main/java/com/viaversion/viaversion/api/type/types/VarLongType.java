/*
 * Stand-in for the protocol host's VarLongType: the Java edition's var-long, 7 bits a byte, low bits first.
 */
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;
import io.netty.buffer.ByteBuf;

public class VarLongType extends Type<Long> {

    public VarLongType() {
        super(Long.class);
    }

    public long readPrimitive(final ByteBuf buffer) {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            final byte in = buffer.readByte();
            value |= (long) (in & 0x7F) << shift;
            if ((in & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarLong too big");
    }

    public void writePrimitive(final ByteBuf buffer, final long value) {
        long rest = value;
        while ((rest & ~0x7FL) != 0) {
            buffer.writeByte((int) (rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte((int) rest);
    }

    @Override
    public Long read(final ByteBuf buffer) {
        return this.readPrimitive(buffer);
    }

    @Override
    public void write(final ByteBuf buffer, final Long value) {
        this.writePrimitive(buffer, value);
    }
}
