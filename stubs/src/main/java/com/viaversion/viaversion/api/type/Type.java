/*
 * Stand-in for the protocol host's Type (com.viaversion.viaversion.api.type): a codec that reads and writes one
 * value on a netty ByteBuf. Written from its callers in this project.
 */
package com.viaversion.viaversion.api.type;

import io.netty.buffer.ByteBuf;

public abstract class Type<T> {
    /**
     * The subclasses name the class of their values; nothing here reads it.
     */
    protected Type(final Class<? super T> outputClass) {
    }

    public abstract T read(ByteBuf buffer);

    public abstract void write(ByteBuf buffer, T value);
}
