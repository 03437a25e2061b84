/*
 * Stand-in for the protocol host's UserConnection: one player's connection with its storages and protocol states.
 */
package com.viaversion.viaversion.api.connection;

import com.viaversion.viaversion.api.protocol.packet.PacketType;
import io.netty.buffer.ByteBuf;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class UserConnection {
    private final Map<Class<?>, StorableObject> storedObjects = new ConcurrentHashMap<>();
    private final ProtocolInfo protocolInfo = new ProtocolInfo();
    private BiConsumer<PacketType, ByteBuf> outbound = (type, body) -> {
    };

    public <T extends StorableObject> T get(final Class<T> objectClass) {
        return objectClass.cast(this.storedObjects.get(objectClass));
    }

    public void put(final StorableObject object) {
        this.storedObjects.put(object.getClass(), object);
    }

    public ProtocolInfo getProtocolInfo() {
        return this.protocolInfo;
    }

    /**
     * Where the packets this connection sends go: the host connects it. Each packet comes with its type, which says
     * its direction, and its body.
     */
    public void setOutbound(final BiConsumer<PacketType, ByteBuf> outbound) {
        this.outbound = outbound;
    }

    public void sendOutbound(final PacketType type, final ByteBuf body) {
        this.outbound.accept(type, body);
    }
}
