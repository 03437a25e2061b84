/*
 * Stand-in for the protocol host's PacketWrapper: one packet on its way through a protocol. Reads come from the
 * incoming body, writes go to a new body; what is left unread follows the written fields when the packet goes on.
 */
package com.viaversion.viaversion.api.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.type.Type;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public final class PacketWrapper {
    private final ByteBuf input;
    private final ByteBuf output = Unpooled.buffer();
    private final UserConnection user;
    private PacketType packetType;
    private boolean cancelled;

    public PacketWrapper(final PacketType packetType, final ByteBuf input, final UserConnection user) {
        this.packetType = packetType;
        this.input = input;
        this.user = user;
    }

    /**
     * A new packet with an empty body, for a protocol to fill and send.
     */
    public static PacketWrapper create(final PacketType packetType, final UserConnection user) {
        return new PacketWrapper(packetType, Unpooled.EMPTY_BUFFER, user);
    }

    public <T> T read(final Type<T> type) {
        return type.read(this.input);
    }

    public <T> void write(final Type<T> type, final T value) {
        type.write(this.output, value);
    }

    public <T> T passthrough(final Type<T> type) {
        final T value = this.read(type);
        this.write(type, value);
        return value;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public PacketType getPacketType() {
        return this.packetType;
    }

    public void setPacketType(final PacketType packetType) {
        this.packetType = packetType;
    }

    public UserConnection user() {
        return this.user;
    }

    /**
     * The written fields followed by whatever of the incoming body is still unread.
     */
    public ByteBuf body() {
        return Unpooled.wrappedBuffer(this.output.copy(), this.input.copy());
    }

    /**
     * Sends this packet to the client; the protocol class names the sender and is not used by this stand-in.
     */
    public void send(final Class<?> protocol) {
        this.user.sendOutbound(this.packetType, this.body());
    }

    public void sendToServer(final Class<?> protocol) {
        this.user.sendOutbound(this.packetType, this.body());
    }
}
