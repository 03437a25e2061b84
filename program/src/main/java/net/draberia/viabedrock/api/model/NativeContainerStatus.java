/*
 * Carries the server's accept or reject for one menu id and sequence as a varint, a varlong and a
 * boolean byte. read and write must keep that field order, since the record has no other framing.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The server's answer to an activation: whether the presentation's native action scope was
 * accepted for that menu id and sequence.
 */
public record NativeContainerStatus(int menuId, long sequence, boolean accepted) {
    public static final String CHANNEL = "viabedrock:native_container_status";
    public static final Type<NativeContainerStatus> TYPE = new Type<>(NativeContainerStatus.class) {
        @Override
        public NativeContainerStatus read(final ByteBuf buffer) {
            // Java evaluates arguments left to right, so the three reads consume menu id, sequence
            // and flag in the order write puts them.
            return new NativeContainerStatus(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerStatus value) {
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.accepted);
        }
    };
}
