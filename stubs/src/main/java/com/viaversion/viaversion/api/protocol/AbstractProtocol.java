/*
 * Stand-in for the protocol host's AbstractProtocol: a protocol's packet handlers by packet type, run by the host
 * for each packet that arrives. receiveClientbound/receiveServerbound are the host's side: a packet that is not
 * cancelled goes on to the connection's outbound sink under its (possibly new) type.
 */
package com.viaversion.viaversion.api.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import io.netty.buffer.ByteBuf;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractProtocol {
    private final Map<PacketType, Registration> handlers = new HashMap<>();

    public void registerClientbound(final PacketType type, final PacketType mappedType, final PacketHandler handler) {
        this.handlers.put(type, new Registration(mappedType, handler));
    }

    public void registerServerbound(final PacketType type, final PacketType mappedType, final PacketHandler handler) {
        this.handlers.put(type, new Registration(mappedType, handler));
    }

    /**
     * Called by the host once for each new connection.
     */
    public void init(final UserConnection user) {
    }

    /**
     * A packet from the server, on its way to the client.
     */
    public void receiveClientbound(final UserConnection user, final PacketType type, final ByteBuf body) throws Exception {
        this.receive(user, type, body);
    }

    /**
     * A packet from the client, on its way to the server.
     */
    public void receiveServerbound(final UserConnection user, final PacketType type, final ByteBuf body) throws Exception {
        this.receive(user, type, body);
    }

    private void receive(final UserConnection user, final PacketType type, final ByteBuf body) throws Exception {
        final Registration registration = this.handlers.get(type);
        final PacketWrapper wrapper = new PacketWrapper(registration == null || registration.mappedType == null ? type : registration.mappedType, body, user);
        if (registration != null) {
            registration.handler.handle(wrapper);
        }
        if (!wrapper.isCancelled()) {
            user.sendOutbound(wrapper.getPacketType(), wrapper.body());
        }
    }

    private record Registration(PacketType mappedType, PacketHandler handler) {
    }
}
