/*
 * Stand-in for the protocol host's ClientboundPacketType: a packet sent to the client.
 */
package com.viaversion.viaversion.api.protocol.packet;

public interface ClientboundPacketType extends PacketType {

    @Override
    default Direction direction() {
        return Direction.CLIENTBOUND;
    }
}
